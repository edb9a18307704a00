/*
 * Single process-wide helper for the database file user.db; getInstance must run before the DAOs
 * call getCachedInstance, which returns null until then.
 */
package com.pelbevia.password.database;

import android.content.Context;

public final class UserDatabaseHelper extends SqlCipherOpenHelper {

    private static UserDatabaseHelper instance;

    private UserDatabaseHelper(Context context, int version) {
        super(context, "user.db", version);
    }

    public static UserDatabaseHelper getCachedInstance() {
        return instance;
    }

    /**
     * Context and version count only on the first call; later calls return the existing helper
     * unchanged.
     */
    public static UserDatabaseHelper getInstance(Context context, int version) {
        if (instance == null) {
            synchronized (UserDatabaseHelper.class) {
                if (instance == null) {
                    instance = new UserDatabaseHelper(context, version);
                }
            }
        }
        return instance;
    }
}
