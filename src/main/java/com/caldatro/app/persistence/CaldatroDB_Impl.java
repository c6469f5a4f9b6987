/*
 * Supplies the concrete Room database behind CaldatroDB: it describes the five tables and their
 * version-16 schema, the checks Room runs when it opens the file, and one shared DAO.
 * createOpenHelper wraps a RoomOpenHelper delegate in a SupportSQLite helper made by the
 * configured factory. Room then calls createAllTables and onCreate for a new file, runs migrations
 * (or dropAllTables then createAllTables) for an older one and checks the upgraded file with
 * onValidateSchema. onOpen runs on each open and records the connection. getDao lazily builds a
 * single AppDataDao per instance.
 */
package com.caldatro.app.persistence;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room.databaseBuilder in CaldatroDB.getInstance returns an instance of this class, found by
 * Room's naming rule of the abstract class name plus _Impl.
 */
@SuppressWarnings("unchecked")
public final class CaldatroDB_Impl extends CaldatroDB {
  /**
   * Volatile so that the unlocked read in getDao sees a DAO fully built by another thread.
   */
  private volatile SessionDao dao;

  /**
   * The two empty maps mean no view or shadow-table links are tracked; changes to any of the five
   * listed tables notify observers of that table only.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These five table names match the tables created in createAllTables and dropped in dropAllTables below.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "assignment","availability","check_offline","log","settings");
  }

  @Override
  protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Version 16 must equal the last migration target in CaldatroDB, or upgraded files and fresh
    // files end at different versions.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(16) {
      @Override
      public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // A fresh install creates the current schema here and runs no migrations, so each
        // statement must yield exactly the layout that onValidateSchema checks.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `assignment` (`billing_type` TEXT, `_id` INTEGER PRIMARY KEY AUTOINCREMENT, `id` TEXT, `start_date` TEXT, `end_date` TEXT, `title` TEXT, `description` TEXT, `latitude` TEXT, `longitude` TEXT, `address` TEXT, `company` TEXT, `status` TEXT, `action` TEXT, `pay_rate` TEXT, `currency` TEXT, `last_check` TEXT, `pic_in_req` INTEGER, `pic_out_req` INTEGER, `checked` INTEGER, `timeCaptureEnabled` INTEGER, `show_pay_rate` INTEGER DEFAULT 1, `show_client_name` INTEGER DEFAULT 1, `show_location` INTEGER DEFAULT 1)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `availability` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `sunday` TEXT, `monday` TEXT, `tuesday` TEXT, `wednesday` TEXT, `thursday` TEXT, `friday` TEXT, `saturday` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `check_offline` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `assignment` TEXT, `assignment_title` TEXT, `action` TEXT, `status` TEXT, `time` TEXT, `location` TEXT, `accuracy` TEXT, `picture` BLOB, `isLocationPermissionsAccepted` TEXT, `timeCaptureEnabled` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `log` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `assignment_id` TEXT, `assignment_title` TEXT, `action` TEXT, `status` TEXT, `local_time` TEXT, `server_time` TEXT, `type` TEXT, `location` TEXT, `accuracy` TEXT, `isLocationPermissionsAccepted` TEXT, `response` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `settings` (`entity` TEXT NOT NULL, `keyword` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`entity`, `keyword`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash stored here must equal the identity hash passed to RoomOpenHelper at the end of
        // this delegate; on each open Room compares the two and rejects a file whose stored hash
        // differs.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4429b63df2b99b78edcd57bd4dbb9c0b')");
      }

      // Runs when no migration path reaches version 16 and CaldatroDB allows destructive fallback:
      // for example a file at version 12 has no migration starting at 12, so its tables and rows
      // are dropped and createAllTables rebuilds them empty.
      @Override
      public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // All five tables are dropped before any entry of mCallbacks is notified through onDestructiveMigration.
        _db.execSQL("DROP TABLE IF EXISTS `assignment`");
        // No table declares a foreign key, so the drop order does not matter.
        _db.execSQL("DROP TABLE IF EXISTS `availability`");
        _db.execSQL("DROP TABLE IF EXISTS `check_offline`");
        _db.execSQL("DROP TABLE IF EXISTS `log`");
        _db.execSQL("DROP TABLE IF EXISTS `settings`");
        // getInstance registers no callback, so in this app these notification loops have nothing
        // to call.
        if (CaldatroDB_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = CaldatroDB_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            CaldatroDB_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Called right after createAllTables on a new file; an upgraded file never reaches this
      // method.
      @Override
      public void onCreate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Passes the database to each entry of mCallbacks through onCreate, with no table work of its own.
        if (CaldatroDB_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = CaldatroDB_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            CaldatroDB_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // mDatabase and internalInitInvalidationTracker(_db) are set before the mCallbacks entries run onOpen, so an entry that reaches back into
        // this instance already finds them set.
        CaldatroDB_Impl.this.mDatabase = _db;
        // Binds the invalidation tracker to this connection so later writes to the five tables can
        // be reported to observers.
        CaldatroDB_Impl.this.internalInitInvalidationTracker(_db);
        if (CaldatroDB_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = CaldatroDB_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            CaldatroDB_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Left empty because none of the migrations in CaldatroDB needs preparation before it runs.
      @Override
      public void onPreMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPostMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Clears sync triggers for FTS tables after migrations; none of the five tables here is an
        // FTS table.
        androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
      }

      // Runs after migrations: for each table it builds the expected layout, reads the real one
      // from the file and returns a failure at the first mismatch, with both layouts in the
      // message; Room then refuses to open the database.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Capacity 23 is the column count of assignment in createAllTables; a column added there
        // must also be added here, or validation of upgraded files fails.
        final HashMap<String, TableInfo.Column> _columnsAssignment = new HashMap<String, TableInfo.Column>(23);
        _columnsAssignment.put("billing_type", new TableInfo.Column("billing_type", "TEXT", false, 0, null, 1));
        // Primary-key position 1 marks _id as the sole key column; notNull is false because the
        // CREATE statement gives no NOT NULL.
        _columnsAssignment.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, 1));
        _columnsAssignment.put("id", new TableInfo.Column("id", "TEXT", false, 0, null, 1));
        _columnsAssignment.put("start_date", new TableInfo.Column("start_date", "TEXT", false, 0, null, 1));
        _columnsAssignment.put("end_date", new TableInfo.Column("end_date", "TEXT", false, 0, null, 1));
        _columnsAssignment.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, 1));
        _columnsAssignment.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
        _columnsAssignment.put("latitude", new TableInfo.Column("latitude", "TEXT", false, 0, null, 1));
        _columnsAssignment.put("longitude", new TableInfo.Column("longitude", "TEXT", false, 0, null, 1));
        _columnsAssignment.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, 1));
        _columnsAssignment.put("company", new TableInfo.Column("company", "TEXT", false, 0, null, 1));
        _columnsAssignment.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, 1));
        _columnsAssignment.put("action", new TableInfo.Column("action", "TEXT", false, 0, null, 1));
        _columnsAssignment.put("pay_rate", new TableInfo.Column("pay_rate", "TEXT", false, 0, null, 1));
        _columnsAssignment.put("currency", new TableInfo.Column("currency", "TEXT", false, 0, null, 1));
        _columnsAssignment.put("last_check", new TableInfo.Column("last_check", "TEXT", false, 0, null, 1));
        _columnsAssignment.put("pic_in_req", new TableInfo.Column("pic_in_req", "INTEGER", false, 0, null, 1));
        _columnsAssignment.put("pic_out_req", new TableInfo.Column("pic_out_req", "INTEGER", false, 0, null, 1));
        _columnsAssignment.put("checked", new TableInfo.Column("checked", "INTEGER", false, 0, null, 1));
        _columnsAssignment.put("timeCaptureEnabled", new TableInfo.Column("timeCaptureEnabled", "INTEGER", false, 0, null, 1));
        // The expected default "1" matches DEFAULT 1 in createAllTables and in migration14To15, so
        // fresh and upgraded files agree on it.
        _columnsAssignment.put("show_pay_rate", new TableInfo.Column("show_pay_rate", "INTEGER", false, 0, "1", 1));
        _columnsAssignment.put("show_client_name", new TableInfo.Column("show_client_name", "INTEGER", false, 0, "1", 1));
        _columnsAssignment.put("show_location", new TableInfo.Column("show_location", "INTEGER", false, 0, "1", 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAssignment = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAssignment = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAssignment = new TableInfo("assignment", _columnsAssignment, _foreignKeysAssignment, _indicesAssignment);
        // Reads the table's actual columns, keys and indices from the file; a missing table reads
        // back with no columns and so fails the comparison.
        final TableInfo _existingAssignment = TableInfo.read(_db, "assignment");
        if (! _infoAssignment.equals(_existingAssignment)) {
          return new RoomOpenHelper.ValidationResult(false, "assignment(com.caldatro.app.persistence.Assignment).\n"
                  + " Expected:\n" + _infoAssignment + "\n"
                  + " Found:\n" + _existingAssignment);
        }
        // Eight columns: _id plus one per weekday, each declared as in createAllTables.
        final HashMap<String, TableInfo.Column> _columnsAvailability = new HashMap<String, TableInfo.Column>(8);
        _columnsAvailability.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, 1));
        _columnsAvailability.put("sunday", new TableInfo.Column("sunday", "TEXT", false, 0, null, 1));
        _columnsAvailability.put("monday", new TableInfo.Column("monday", "TEXT", false, 0, null, 1));
        _columnsAvailability.put("tuesday", new TableInfo.Column("tuesday", "TEXT", false, 0, null, 1));
        _columnsAvailability.put("wednesday", new TableInfo.Column("wednesday", "TEXT", false, 0, null, 1));
        _columnsAvailability.put("thursday", new TableInfo.Column("thursday", "TEXT", false, 0, null, 1));
        _columnsAvailability.put("friday", new TableInfo.Column("friday", "TEXT", false, 0, null, 1));
        _columnsAvailability.put("saturday", new TableInfo.Column("saturday", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAvailability = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAvailability = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAvailability = new TableInfo("availability", _columnsAvailability, _foreignKeysAvailability, _indicesAvailability);
        final TableInfo _existingAvailability = TableInfo.read(_db, "availability");
        if (! _infoAvailability.equals(_existingAvailability)) {
          return new RoomOpenHelper.ValidationResult(false, "availability(com.caldatro.app.persistence.Availability).\n"
                  + " Expected:\n" + _infoAvailability + "\n"
                  + " Found:\n" + _existingAvailability);
        }
        // Eleven columns, matching the check_offline statement in createAllTables column for
        // column.
        final HashMap<String, TableInfo.Column> _columnsCheckOffline = new HashMap<String, TableInfo.Column>(11);
        _columnsCheckOffline.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, 1));
        _columnsCheckOffline.put("assignment", new TableInfo.Column("assignment", "TEXT", false, 0, null, 1));
        _columnsCheckOffline.put("assignment_title", new TableInfo.Column("assignment_title", "TEXT", false, 0, null, 1));
        _columnsCheckOffline.put("action", new TableInfo.Column("action", "TEXT", false, 0, null, 1));
        _columnsCheckOffline.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, 1));
        _columnsCheckOffline.put("time", new TableInfo.Column("time", "TEXT", false, 0, null, 1));
        _columnsCheckOffline.put("location", new TableInfo.Column("location", "TEXT", false, 0, null, 1));
        _columnsCheckOffline.put("accuracy", new TableInfo.Column("accuracy", "TEXT", false, 0, null, 1));
        // The only BLOB column among the five tables; its type string must stay BLOB to match the
        // file.
        _columnsCheckOffline.put("picture", new TableInfo.Column("picture", "BLOB", false, 0, null, 1));
        _columnsCheckOffline.put("isLocationPermissionsAccepted", new TableInfo.Column("isLocationPermissionsAccepted", "TEXT", false, 0, null, 1));
        _columnsCheckOffline.put("timeCaptureEnabled", new TableInfo.Column("timeCaptureEnabled", "INTEGER", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCheckOffline = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCheckOffline = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCheckOffline = new TableInfo("check_offline", _columnsCheckOffline, _foreignKeysCheckOffline, _indicesCheckOffline);
        final TableInfo _existingCheckOffline = TableInfo.read(_db, "check_offline");
        if (! _infoCheckOffline.equals(_existingCheckOffline)) {
          return new RoomOpenHelper.ValidationResult(false, "check_offline(com.caldatro.app.persistence.CheckOffline).\n"
                  + " Expected:\n" + _infoCheckOffline + "\n"
                  + " Found:\n" + _existingCheckOffline);
        }
        // Twelve columns for the log table, matching its createAllTables statement.
        final HashMap<String, TableInfo.Column> _columnsLog = new HashMap<String, TableInfo.Column>(12);
        _columnsLog.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, 1));
        _columnsLog.put("assignment_id", new TableInfo.Column("assignment_id", "TEXT", false, 0, null, 1));
        _columnsLog.put("assignment_title", new TableInfo.Column("assignment_title", "TEXT", false, 0, null, 1));
        _columnsLog.put("action", new TableInfo.Column("action", "TEXT", false, 0, null, 1));
        _columnsLog.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, 1));
        _columnsLog.put("local_time", new TableInfo.Column("local_time", "TEXT", false, 0, null, 1));
        _columnsLog.put("server_time", new TableInfo.Column("server_time", "TEXT", false, 0, null, 1));
        _columnsLog.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
        _columnsLog.put("location", new TableInfo.Column("location", "TEXT", false, 0, null, 1));
        _columnsLog.put("accuracy", new TableInfo.Column("accuracy", "TEXT", false, 0, null, 1));
        _columnsLog.put("isLocationPermissionsAccepted", new TableInfo.Column("isLocationPermissionsAccepted", "TEXT", false, 0, null, 1));
        _columnsLog.put("response", new TableInfo.Column("response", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLog = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLog = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLog = new TableInfo("log", _columnsLog, _foreignKeysLog, _indicesLog);
        final TableInfo _existingLog = TableInfo.read(_db, "log");
        if (! _infoLog.equals(_existingLog)) {
          return new RoomOpenHelper.ValidationResult(false, "log(com.caldatro.app.persistence.LoggedAction).\n"
                  + " Expected:\n" + _infoLog + "\n"
                  + " Found:\n" + _existingLog);
        }
        final HashMap<String, TableInfo.Column> _columnsSettings = new HashMap<String, TableInfo.Column>(3);
        // entity is notNull with key position 1 and keyword position 2, mirroring PRIMARY
        // KEY(entity, keyword) in both createAllTables and migration13To14; swapping the positions
        // would fail validation.
        _columnsSettings.put("entity", new TableInfo.Column("entity", "TEXT", true, 1, null, 1));
        _columnsSettings.put("keyword", new TableInfo.Column("keyword", "TEXT", true, 2, null, 1));
        _columnsSettings.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSettings = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSettings = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSettings = new TableInfo("settings", _columnsSettings, _foreignKeysSettings, _indicesSettings);
        final TableInfo _existingSettings = TableInfo.read(_db, "settings");
        if (! _infoSettings.equals(_existingSettings)) {
          return new RoomOpenHelper.ValidationResult(false, "settings(com.caldatro.app.persistence.Settings).\n"
                  + " Expected:\n" + _infoSettings + "\n"
                  + " Found:\n" + _existingSettings);
        }
        // Reached only after all five tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "4429b63df2b99b78edcd57bd4dbb9c0b", "a21a9c9e92b6125e509a8aef4b522561");
    // The SupportSQLite configuration carries the file name from Room's config and _openCallback,
    // so every create, upgrade and open event reaches the delegate above.
    final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(config.context);
    _sqliteConfigBuilder.name(config.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    // config.sqliteOpenHelperFactory is the SafeHelperFactory that getInstance passed to
    // openHelperFactory, so the returned helper opens the file with the encryption key.
    final androidx.sqlite.db.SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps each DAO to the type converter classes it requires, as reported by
    // AppDataDao.getEmptyClasses.
    _typeConvertersMap.put(SessionDao.class, AppDataDao.getEmptyClasses());
    return _typeConvertersMap;
  }

  /**
   * Deletes every row but keeps the tables. AUTOINCREMENT counters survive the DELETE, so if the
   * last assignment _id was 7 the next insert gets 8.
   */
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All five deletes share one transaction, so either every table is emptied or, on an
      // exception, none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `assignment`");
      _db.execSQL("DELETE FROM `availability`");
      _db.execSQL("DELETE FROM `check_offline`");
      _db.execSQL("DELETE FROM `log`");
      _db.execSQL("DELETE FROM `settings`");
      // Reached only if every DELETE succeeded; without it endTransaction rolls the deletes back.
      super.setTransactionSuccessful();
    } finally {
      // Runs even after a failed delete, so the transaction is always ended and no lock is left
      // held.
      super.endTransaction();
      // A full checkpoint copies the write-ahead log back into the main file; the cursor is closed
      // at once since only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction: if the caller had an outer transaction open,
      // endTransaction above only ended the nested one, so the file is not compacted this time.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Double-checked locking: the first test skips the lock once the DAO exists, and the second test
   * inside the lock stops two racing threads from each creating an AppDataDao.
   */
  @Override
  public SessionDao getDao() {
    if (dao != null) {
      return dao;
    } else {
      synchronized(this) {
        if(dao == null) {
          dao = new AppDataDao(this);
        }
        return dao;
      }
    }
  }
}
