// Stand-in for com.commonsware.cwac.saferoom.SafeHelperFactory (CWAC SafeRoom over SQLCipher for
// Android), whose SQLCipher native code ships for Android devices only.
// NO ENCRYPTION: it hands on to androidx.sqlite's FrameworkSQLiteOpenHelperFactory, so the database
// is plain framework SQLite and the passphrase is not used.
package com.commonsware.cwac.saferoom;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

public class SafeHelperFactory implements SupportSQLiteOpenHelper.Factory {

    private final SupportSQLiteOpenHelper.Factory framework = new FrameworkSQLiteOpenHelperFactory();

    public SafeHelperFactory(char[] passphrase) {
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        return framework.create(configuration);
    }
}
