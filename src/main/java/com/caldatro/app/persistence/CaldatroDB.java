package com.caldatro.app.persistence;

import android.content.Context;
import android.util.Log;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.caldatro.app.tools.ErrorLogger;

import java.io.IOException;

/**
 * Represents the Database for the application
 */
public abstract class CaldatroDB extends RoomDatabase {

    private static CaldatroDB instance;
    /**
     * Key for encrypting the Database.
     */
    private static final char[] encryptionKey = "DATABASE_ENCRYPTION_KEY".toCharArray();

    public abstract SessionDao getDao();

    /**
     * The one and only (static) instance of the Database
     */
    public static synchronized CaldatroDB getInstance(Context context) {
        // Synchronized so concurrent first calls build only one instance. The application context
        // is used so the instance holds no activity.
        if (instance == null) {
            final String name = com.commonsware.cwac.saferoom.SQLCipherUtils.getDatabaseState(context.getApplicationContext(), "CaldaTro.db").name();
            // Only a file reported as UNENCRYPTED is converted in place. An already encrypted file
            // is opened as it is on later starts.
            if (name.contentEquals("UNENCRYPTED")) {
                try {
                    // encrypt db
                    com.commonsware.cwac.saferoom.SQLCipherUtils.encrypt(context.getApplicationContext(), "CaldaTro.db", encryptionKey);
                } catch (IOException e) {
                    Log.e(ErrorLogger.getStepInfo(), "Error trying to Encrypt Database", e);
                }
                Log.d(ErrorLogger.getStepInfo(), "Database has been ENCRYPTED");
            }
            // The same key encrypts the file above and opens it here. Changing it leaves existing
            // files unreadable.
            final com.commonsware.cwac.saferoom.SafeHelperFactory factory = new com.commonsware.cwac.saferoom.SafeHelperFactory(encryptionKey);
            final RoomDatabase.Builder builder =
                    Room.databaseBuilder(context.getApplicationContext(), CaldatroDB.class, "CaldaTro.db");
            builder.openHelperFactory(factory);
            // The chain runs from 13 to 16, matching version 16 in the open callback. A file at
            // any other older version has no path here.
            builder.addMigrations(migration13To14, migration14To15, migration15To16);
            builder.fallbackToDestructiveMigration();
            instance = (CaldatroDB) builder.build();
        }
        return instance;
    }

    /**
     * Closes the open instance so its file can be deleted. The next getInstance opens the file anew.
     */
    public static synchronized void closeInstance() {
        if (instance != null) {
            // Waits for an open that another thread has begun: closing during it deadlocks Room.
            instance.getOpenHelper().getWritableDatabase();
            instance.close();
            instance = null;
        }
    }

    /**
     * Migration scheme to move the Database from previous versions to the current one.
     */
    private static final androidx.room.migration.Migration migration13To14 = new androidx.room.migration.Migration(13, 14) {
        @Override
        public void migrate(androidx.sqlite.db.SupportSQLiteDatabase database) {
            // Create the new table
            database.execSQL("CREATE TABLE IF NOT EXISTS `settings` (`entity` TEXT NOT NULL, `keyword` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`entity`, `keyword`))");
        }
    };

    /**
     * DEFAULT 1 fills existing rows with 1 and matches the default "1" that the schema check
     * expects for these three columns.
     */
    private static final androidx.room.migration.Migration migration14To15 = new androidx.room.migration.Migration(14, 15) {
        @Override
        public void migrate(androidx.sqlite.db.SupportSQLiteDatabase database) {
            // Create all the new fields
            database.execSQL("ALTER TABLE `assignment` ADD COLUMN `show_pay_rate` INTEGER DEFAULT 1");
            database.execSQL("ALTER TABLE `assignment` ADD COLUMN `show_client_name` INTEGER DEFAULT 1");
            database.execSQL("ALTER TABLE `assignment` ADD COLUMN `show_location` INTEGER DEFAULT 1");
        }
    };

    /**
     * After this step, existing assignment rows read '' for billing_type rather than null.
     */
    private static final androidx.room.migration.Migration migration15To16 = new androidx.room.migration.Migration(15, 16) {
        @Override
        public void migrate(androidx.sqlite.db.SupportSQLiteDatabase database) {
            // Create the new field
            database.execSQL("ALTER TABLE `assignment` ADD COLUMN `billing_type` TEXT DEFAULT ''");
        }
    };

}
