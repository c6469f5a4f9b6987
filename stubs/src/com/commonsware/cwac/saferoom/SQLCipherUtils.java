// Stand-in for com.commonsware.cwac.saferoom.SQLCipherUtils (CWAC SafeRoom over SQLCipher for
// Android), whose SQLCipher native code ships for Android devices only.
// NO ENCRYPTION: getDatabaseState tells the state from the file itself (missing; plain SQLite, whose
// first 16 bytes are "SQLite format 3\0"; anything else counts as encrypted), and encrypt leaves the
// plain file as it is.
package com.commonsware.cwac.saferoom;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SQLCipherUtils {

    private static final byte[] SQLITE_HEADER = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);

    public enum State {
        DOES_NOT_EXIST, UNENCRYPTED, ENCRYPTED
    }

    public static State getDatabaseState(Context context, String dbName) {
        File file = context.getDatabasePath(dbName);
        if (!file.exists()) {
            return State.DOES_NOT_EXIST;
        }
        byte[] header = new byte[SQLITE_HEADER.length];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < header.length) {
                int n = in.read(header, read, header.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return read == header.length && Arrays.equals(header, SQLITE_HEADER) ? State.UNENCRYPTED : State.ENCRYPTED;
        } catch (IOException e) {
            return State.ENCRYPTED;
        }
    }

    public static void encrypt(Context context, String dbName, char[] passphrase) throws IOException {
        // No encryption here: the plain database stays as it is.
    }
}
