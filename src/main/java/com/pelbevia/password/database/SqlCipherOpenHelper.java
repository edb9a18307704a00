/*
 * Builds the database schema the first time a database file is created: a password table and a tag
 * table, each keyed by a text identifier and holding create and update times in milliseconds and
 * an integer isDeleted flag. After the tables exist it inserts the rows from Tag.tagsPreInsert, so
 * those preset tags are present only in a newly created database.
 */
package com.pelbevia.password.database;

import android.content.Context;

import com.pelbevia.password.data.Tag;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Creates the tables with the columns Password and Tag write in toContentValues, and the preset
 * tags.
 */
public class SqlCipherOpenHelper extends SQLiteOpenHelper {

    public SqlCipherOpenHelper(Context context, String name, int version) {
        // The null argument is the cursor factory, so the library's default cursor is used.
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE password (identifier TEXT PRIMARY KEY, createMilliseconds INTEGER,"
                + " updateMilliseconds INTEGER, isDeleted INTEGER, title TEXT, account TEXT,"
                + " password TEXT, tags TEXT, website TEXT, notes TEXT)");
        db.execSQL("CREATE TABLE tag (identifier TEXT PRIMARY KEY, createMilliseconds INTEGER,"
                + " updateMilliseconds INTEGER, isDeleted INTEGER, title TEXT)");
        for (Tag tag : Tag.tagsPreInsert()) {
            db.insert(Tag.TABLE_NAME, null, tag.toContentValues());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
