/*
 * Opens the SQLCipher database from whatever helper a subclass supplies, giving the same
 * passphrase for readable and writable handles.
 */
package com.pelbevia.password.database;

import net.sqlcipher.database.SQLiteDatabase;

public abstract class DatabaseAccessor {

    protected abstract SqlCipherOpenHelper getHelper();

    protected SQLiteDatabase readableDatabase() {
        return this.getHelper().getReadableDatabase("DATABASE_PASSPHRASE_PLACEHOLDER");
    }

    protected SQLiteDatabase writableDatabase() {
        return this.getHelper().getWritableDatabase("DATABASE_PASSPHRASE_PLACEHOLDER");
    }
}
