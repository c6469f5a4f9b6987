package com.caldatro.app.persistence;

import androidx.room.g0;
import androidx.room.q0;
import androidx.room.x0.f_2;
import androidx.room.z;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class CaldatroDB_Impl extends CaldatroDB {
  /**
   * Volatile so that a thread which skips the lock in getDao sees a fully constructed AppDataDao.
   */
  private volatile SessionDao dao;

  @Override
  protected g0 e() {
    // These five table names match the tables created in a and dropped in b below.
    return new g0(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "assignment","availability","check_offline","log","settings");
  }

  @Override
  protected c.q.a.c_2 f(z config) {
    // Version 16 must equal the last migration target in CaldatroDB, or upgraded files and fresh
    // files end at different versions.
    final q0 _openCallback = new q0(config, new q0.a(16) {
      @Override
      public void a(c.q.a.b_2 _db) {
        // A fresh install creates the current schema here and runs no migrations, so each
        // statement must yield exactly the layout that g checks.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `assignment` (`billing_type` TEXT, `_id` INTEGER PRIMARY KEY AUTOINCREMENT, `id` TEXT, `start_date` TEXT, `end_date` TEXT, `title` TEXT, `description` TEXT, `latitude` TEXT, `longitude` TEXT, `address` TEXT, `company` TEXT, `status` TEXT, `action` TEXT, `pay_rate` TEXT, `currency` TEXT, `last_check` TEXT, `pic_in_req` INTEGER, `pic_out_req` INTEGER, `checked` INTEGER, `timeCaptureEnabled` INTEGER, `show_pay_rate` INTEGER DEFAULT 1, `show_client_name` INTEGER DEFAULT 1, `show_location` INTEGER DEFAULT 1)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `availability` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `sunday` TEXT, `monday` TEXT, `tuesday` TEXT, `wednesday` TEXT, `thursday` TEXT, `friday` TEXT, `saturday` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `check_offline` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `assignment` TEXT, `assignment_title` TEXT, `action` TEXT, `status` TEXT, `time` TEXT, `location` TEXT, `accuracy` TEXT, `picture` BLOB, `isLocationPermissionsAccepted` TEXT, `timeCaptureEnabled` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `log` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `assignment_id` TEXT, `assignment_title` TEXT, `action` TEXT, `status` TEXT, `local_time` TEXT, `server_time` TEXT, `type` TEXT, `location` TEXT, `accuracy` TEXT, `isLocationPermissionsAccepted` TEXT, `response` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `settings` (`entity` TEXT NOT NULL, `keyword` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`entity`, `keyword`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The identity hash written here must equal the first hash passed after the callback. The
        // row always uses id 42, so INSERT OR REPLACE keeps a single row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4429b63df2b99b78edcd57bd4dbb9c0b')");
      }

      @Override
      public void b(c.q.a.b_2 _db) {
        // All five tables are dropped before any entry of g is notified through b.
        _db.execSQL("DROP TABLE IF EXISTS `assignment`");
        _db.execSQL("DROP TABLE IF EXISTS `availability`");
        _db.execSQL("DROP TABLE IF EXISTS `check_offline`");
        _db.execSQL("DROP TABLE IF EXISTS `log`");
        _db.execSQL("DROP TABLE IF EXISTS `settings`");
        if (CaldatroDB_Impl.this.g != null) {
          for (int _i = 0, _size = CaldatroDB_Impl.this.g.size(); _i < _size; _i++) {
            CaldatroDB_Impl.this.g.get(_i).b(_db);
          }
        }
      }

      @Override
      protected void c(c.q.a.b_2 _db) {
        // Passes the database to each entry of g through a, with no table work of its own.
        if (CaldatroDB_Impl.this.g != null) {
          for (int _i = 0, _size = CaldatroDB_Impl.this.g.size(); _i < _size; _i++) {
            CaldatroDB_Impl.this.g.get(_i).a(_db);
          }
        }
      }

      @Override
      public void d(c.q.a.b_2 _db) {
        // a_4 and p(_db) are set before the g entries run c, so an entry that reaches back into
        // this instance already finds them set.
        CaldatroDB_Impl.this.a_4 = _db;
        CaldatroDB_Impl.this.p(_db);
        if (CaldatroDB_Impl.this.g != null) {
          for (int _i = 0, _size = CaldatroDB_Impl.this.g.size(); _i < _size; _i++) {
            CaldatroDB_Impl.this.g.get(_i).c(_db);
          }
        }
      }

      @Override
      public void e(c.q.a.b_2 _db) {
      }

      @Override
      public void f(c.q.a.b_2 _db) {
        androidx.room.x0.c_2.a(_db);
      }

      @Override
      protected q0.b_2 g(c.q.a.b_2 _db) {
        // Each map's initial capacity equals its column count: 23 for assignment, then 8, 11, 12
        // and 3.
        final HashMap<String, f_2.a> _columnsAssignment = new HashMap<String, f_2.a>(23);
        _columnsAssignment.put("billing_type", new f_2.a("billing_type", "TEXT", false, 0, null, 1));
        // The fourth argument mirrors primary-key position: 1 for each AUTOINCREMENT _id, 1 and 2
        // for entity and keyword in PRIMARY KEY(`entity`, `keyword`), and 0 everywhere else.
        _columnsAssignment.put("_id", new f_2.a("_id", "INTEGER", false, 1, null, 1));
        _columnsAssignment.put("id", new f_2.a("id", "TEXT", false, 0, null, 1));
        _columnsAssignment.put("start_date", new f_2.a("start_date", "TEXT", false, 0, null, 1));
        _columnsAssignment.put("end_date", new f_2.a("end_date", "TEXT", false, 0, null, 1));
        _columnsAssignment.put("title", new f_2.a("title", "TEXT", false, 0, null, 1));
        _columnsAssignment.put("description", new f_2.a("description", "TEXT", false, 0, null, 1));
        _columnsAssignment.put("latitude", new f_2.a("latitude", "TEXT", false, 0, null, 1));
        _columnsAssignment.put("longitude", new f_2.a("longitude", "TEXT", false, 0, null, 1));
        _columnsAssignment.put("address", new f_2.a("address", "TEXT", false, 0, null, 1));
        _columnsAssignment.put("company", new f_2.a("company", "TEXT", false, 0, null, 1));
        _columnsAssignment.put("status", new f_2.a("status", "TEXT", false, 0, null, 1));
        _columnsAssignment.put("action", new f_2.a("action", "TEXT", false, 0, null, 1));
        _columnsAssignment.put("pay_rate", new f_2.a("pay_rate", "TEXT", false, 0, null, 1));
        _columnsAssignment.put("currency", new f_2.a("currency", "TEXT", false, 0, null, 1));
        _columnsAssignment.put("last_check", new f_2.a("last_check", "TEXT", false, 0, null, 1));
        _columnsAssignment.put("pic_in_req", new f_2.a("pic_in_req", "INTEGER", false, 0, null, 1));
        _columnsAssignment.put("pic_out_req", new f_2.a("pic_out_req", "INTEGER", false, 0, null, 1));
        _columnsAssignment.put("checked", new f_2.a("checked", "INTEGER", false, 0, null, 1));
        _columnsAssignment.put("timeCaptureEnabled", new f_2.a("timeCaptureEnabled", "INTEGER", false, 0, null, 1));
        // Default "1" must match DEFAULT 1 in both the create statement and migration 14 to 15. A
        // mismatch makes the comparison below return false for that file.
        _columnsAssignment.put("show_pay_rate", new f_2.a("show_pay_rate", "INTEGER", false, 0, "1", 1));
        _columnsAssignment.put("show_client_name", new f_2.a("show_client_name", "INTEGER", false, 0, "1", 1));
        _columnsAssignment.put("show_location", new f_2.a("show_location", "INTEGER", false, 0, "1", 1));
        final HashSet<f_2.b_2> _foreignKeysAssignment = new HashSet<f_2.b_2>(0);
        final HashSet<f_2.d_2> _indicesAssignment = new HashSet<f_2.d_2>(0);
        final f_2 _infoAssignment = new f_2("assignment", _columnsAssignment, _foreignKeysAssignment, _indicesAssignment);
        final f_2 _existingAssignment = f_2.a(_db, "assignment");
        // The first table that differs ends the check. The result names that table and its entity
        // class, with the expected and found layouts.
        if (! _infoAssignment.equals(_existingAssignment)) {
          return new q0.b_2(false, "assignment(com.caldatro.app.persistence.Assignment).\n"
                  + " Expected:\n" + _infoAssignment + "\n"
                  + " Found:\n" + _existingAssignment);
        }
        final HashMap<String, f_2.a> _columnsAvailability = new HashMap<String, f_2.a>(8);
        _columnsAvailability.put("_id", new f_2.a("_id", "INTEGER", false, 1, null, 1));
        _columnsAvailability.put("sunday", new f_2.a("sunday", "TEXT", false, 0, null, 1));
        _columnsAvailability.put("monday", new f_2.a("monday", "TEXT", false, 0, null, 1));
        _columnsAvailability.put("tuesday", new f_2.a("tuesday", "TEXT", false, 0, null, 1));
        _columnsAvailability.put("wednesday", new f_2.a("wednesday", "TEXT", false, 0, null, 1));
        _columnsAvailability.put("thursday", new f_2.a("thursday", "TEXT", false, 0, null, 1));
        _columnsAvailability.put("friday", new f_2.a("friday", "TEXT", false, 0, null, 1));
        _columnsAvailability.put("saturday", new f_2.a("saturday", "TEXT", false, 0, null, 1));
        final HashSet<f_2.b_2> _foreignKeysAvailability = new HashSet<f_2.b_2>(0);
        final HashSet<f_2.d_2> _indicesAvailability = new HashSet<f_2.d_2>(0);
        final f_2 _infoAvailability = new f_2("availability", _columnsAvailability, _foreignKeysAvailability, _indicesAvailability);
        final f_2 _existingAvailability = f_2.a(_db, "availability");
        if (! _infoAvailability.equals(_existingAvailability)) {
          return new q0.b_2(false, "availability(com.caldatro.app.persistence.Availability).\n"
                  + " Expected:\n" + _infoAvailability + "\n"
                  + " Found:\n" + _existingAvailability);
        }
        final HashMap<String, f_2.a> _columnsCheckOffline = new HashMap<String, f_2.a>(11);
        _columnsCheckOffline.put("_id", new f_2.a("_id", "INTEGER", false, 1, null, 1));
        _columnsCheckOffline.put("assignment", new f_2.a("assignment", "TEXT", false, 0, null, 1));
        _columnsCheckOffline.put("assignment_title", new f_2.a("assignment_title", "TEXT", false, 0, null, 1));
        _columnsCheckOffline.put("action", new f_2.a("action", "TEXT", false, 0, null, 1));
        _columnsCheckOffline.put("status", new f_2.a("status", "TEXT", false, 0, null, 1));
        _columnsCheckOffline.put("time", new f_2.a("time", "TEXT", false, 0, null, 1));
        _columnsCheckOffline.put("location", new f_2.a("location", "TEXT", false, 0, null, 1));
        _columnsCheckOffline.put("accuracy", new f_2.a("accuracy", "TEXT", false, 0, null, 1));
        _columnsCheckOffline.put("picture", new f_2.a("picture", "BLOB", false, 0, null, 1));
        _columnsCheckOffline.put("isLocationPermissionsAccepted", new f_2.a("isLocationPermissionsAccepted", "TEXT", false, 0, null, 1));
        _columnsCheckOffline.put("timeCaptureEnabled", new f_2.a("timeCaptureEnabled", "INTEGER", false, 0, null, 1));
        final HashSet<f_2.b_2> _foreignKeysCheckOffline = new HashSet<f_2.b_2>(0);
        final HashSet<f_2.d_2> _indicesCheckOffline = new HashSet<f_2.d_2>(0);
        final f_2 _infoCheckOffline = new f_2("check_offline", _columnsCheckOffline, _foreignKeysCheckOffline, _indicesCheckOffline);
        final f_2 _existingCheckOffline = f_2.a(_db, "check_offline");
        if (! _infoCheckOffline.equals(_existingCheckOffline)) {
          return new q0.b_2(false, "check_offline(com.caldatro.app.persistence.CheckOffline).\n"
                  + " Expected:\n" + _infoCheckOffline + "\n"
                  + " Found:\n" + _existingCheckOffline);
        }
        final HashMap<String, f_2.a> _columnsLog = new HashMap<String, f_2.a>(12);
        _columnsLog.put("_id", new f_2.a("_id", "INTEGER", false, 1, null, 1));
        _columnsLog.put("assignment_id", new f_2.a("assignment_id", "TEXT", false, 0, null, 1));
        _columnsLog.put("assignment_title", new f_2.a("assignment_title", "TEXT", false, 0, null, 1));
        _columnsLog.put("action", new f_2.a("action", "TEXT", false, 0, null, 1));
        _columnsLog.put("status", new f_2.a("status", "TEXT", false, 0, null, 1));
        _columnsLog.put("local_time", new f_2.a("local_time", "TEXT", false, 0, null, 1));
        _columnsLog.put("server_time", new f_2.a("server_time", "TEXT", false, 0, null, 1));
        _columnsLog.put("type", new f_2.a("type", "TEXT", false, 0, null, 1));
        _columnsLog.put("location", new f_2.a("location", "TEXT", false, 0, null, 1));
        _columnsLog.put("accuracy", new f_2.a("accuracy", "TEXT", false, 0, null, 1));
        _columnsLog.put("isLocationPermissionsAccepted", new f_2.a("isLocationPermissionsAccepted", "TEXT", false, 0, null, 1));
        _columnsLog.put("response", new f_2.a("response", "TEXT", false, 0, null, 1));
        final HashSet<f_2.b_2> _foreignKeysLog = new HashSet<f_2.b_2>(0);
        final HashSet<f_2.d_2> _indicesLog = new HashSet<f_2.d_2>(0);
        final f_2 _infoLog = new f_2("log", _columnsLog, _foreignKeysLog, _indicesLog);
        final f_2 _existingLog = f_2.a(_db, "log");
        if (! _infoLog.equals(_existingLog)) {
          return new q0.b_2(false, "log(com.caldatro.app.persistence.LoggedAction).\n"
                  + " Expected:\n" + _infoLog + "\n"
                  + " Found:\n" + _existingLog);
        }
        final HashMap<String, f_2.a> _columnsSettings = new HashMap<String, f_2.a>(3);
        // The boolean is true only for the two NOT NULL key columns, matching the create statement
        // for settings.
        _columnsSettings.put("entity", new f_2.a("entity", "TEXT", true, 1, null, 1));
        _columnsSettings.put("keyword", new f_2.a("keyword", "TEXT", true, 2, null, 1));
        _columnsSettings.put("value", new f_2.a("value", "TEXT", false, 0, null, 1));
        final HashSet<f_2.b_2> _foreignKeysSettings = new HashSet<f_2.b_2>(0);
        final HashSet<f_2.d_2> _indicesSettings = new HashSet<f_2.d_2>(0);
        final f_2 _infoSettings = new f_2("settings", _columnsSettings, _foreignKeysSettings, _indicesSettings);
        final f_2 _existingSettings = f_2.a(_db, "settings");
        if (! _infoSettings.equals(_existingSettings)) {
          return new q0.b_2(false, "settings(com.caldatro.app.persistence.Settings).\n"
                  + " Expected:\n" + _infoSettings + "\n"
                  + " Found:\n" + _existingSettings);
        }
        // Reached only when assignment, availability, check_offline, log and settings all match,
        // checked in that order.
        return new q0.b_2(true, null);
      }
    }, "4429b63df2b99b78edcd57bd4dbb9c0b", "a21a9c9e92b6125e509a8aef4b522561");
    final c.q.a.c_2.b_2.a _sqliteConfigBuilder = c.q.a.c_2.b_2.a(config.b);
    _sqliteConfigBuilder.c(config.c);
    _sqliteConfigBuilder.b(_openCallback);
    final c.q.a.c_2.b_2 _sqliteConfig = _sqliteConfigBuilder.a();
    final c.q.a.c_2 _helper = config.a.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> k() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(SessionDao.class, AppDataDao.getEmptyClasses());
    return _typeConvertersMap;
  }

  @Override
  public SessionDao getDao() {
    // The fast path skips the lock once dao is set. The second null check inside the lock keeps
    // two racing threads from creating two AppDataDao instances.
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
