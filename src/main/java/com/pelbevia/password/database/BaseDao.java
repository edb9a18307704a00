/*
 * Binds data access to the shared user database helper.
 */
package com.pelbevia.password.database;

public class BaseDao extends DatabaseAccessor {

    @Override
    protected SqlCipherOpenHelper getHelper() {
        return UserDatabaseHelper.getCachedInstance();
    }
}
