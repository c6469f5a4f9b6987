package com.caldatro.app.persistence;

import android.content.Context;
import android.util.Log;

import androidx.room.n0;
import androidx.room.o0;

import com.caldatro.app.tools.ErrorLogger;

import java.io.IOException;

/**
 * Represents the Database for the application
 */
public abstract class CaldatroDB extends o0 {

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
            final String name = d.a.a.a.e_2.c(context.getApplicationContext(), "CaldaTro.db").name();
            // Only a file reported as UNENCRYPTED is converted in place. An already encrypted file
            // is opened as it is on later starts.
            if (name.contentEquals("UNENCRYPTED")) {
                try {
                    // encrypt db
                    d.a.a.a.e_2.b(context.getApplicationContext(), "CaldaTro.db", encryptionKey);
                } catch (IOException e) {
                    Log.e(ErrorLogger.getStepInfo(), "Error trying to Encrypt Database", e);
                }
                Log.d(ErrorLogger.getStepInfo(), "Database has been ENCRYPTED");
            }
            // The same key encrypts the file above and opens it here. Changing it leaves existing
            // files unreadable.
            final d.a.a.a.f_2 factory = new d.a.a.a.f_2(encryptionKey);
            final o0.a builder =
                    n0.a(context.getApplicationContext(), CaldatroDB.class, "CaldaTro.db");
            builder.d(factory);
            // The chain runs from 13 to 16, matching version 16 in the open callback. A file at
            // any other older version has no path here.
            builder.a(migration13To14, migration14To15, migration15To16);
            builder.c();
            instance = (CaldatroDB) builder.b();
        }
        return instance;
    }

    /**
     * Migration scheme to move the Database from previous versions to the current one.
     */
    private static final androidx.room.w0.a migration13To14 = new androidx.room.w0.a(13, 14) {
        @Override
        public void a(c.q.a.b_2 database) {
            // Create the new table
            database.execSQL("CREATE TABLE IF NOT EXISTS `settings` (`entity` TEXT NOT NULL, `keyword` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`entity`, `keyword`))");
        }
    };

    /**
     * DEFAULT 1 fills existing rows with 1 and matches the default "1" that the schema check
     * expects for these three columns.
     */
    private static final androidx.room.w0.a migration14To15 = new androidx.room.w0.a(14, 15) {
        @Override
        public void a(c.q.a.b_2 database) {
            // Create all the new fields
            database.execSQL("ALTER TABLE `assignment` ADD COLUMN `show_pay_rate` INTEGER DEFAULT 1");
            database.execSQL("ALTER TABLE `assignment` ADD COLUMN `show_client_name` INTEGER DEFAULT 1");
            database.execSQL("ALTER TABLE `assignment` ADD COLUMN `show_location` INTEGER DEFAULT 1");
        }
    };

    /**
     * After this step, existing assignment rows read '' for billing_type rather than null.
     */
    private static final androidx.room.w0.a migration15To16 = new androidx.room.w0.a(15, 16) {
        @Override
        public void a(c.q.a.b_2 database) {
            // Create the new field
            database.execSQL("ALTER TABLE `assignment` ADD COLUMN `billing_type` TEXT DEFAULT ''");
        }
    };

}
