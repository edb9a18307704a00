/*
 * Singleton access to the password table: batch inserts in one transaction and a listing of the
 * records not marked deleted. Row decoding is left to Password, which in turn queries TagDao for
 * each row's tags.
 */
package com.pelbevia.password.database;

import android.database.Cursor;

import com.pelbevia.password.data.Password;

import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public final class PasswordDao extends BaseDao {

    private static PasswordDao instance;

    private PasswordDao() {
    }

    /**
     * The null check is repeated inside the class lock so two first callers do not each create an
     * instance.
     */
    public static PasswordDao getInstance() {
        if (instance == null) {
            synchronized (PasswordDao.class) {
                if (instance == null) {
                    instance = new PasswordDao();
                }
            }
        }
        return instance;
    }


    /**
     * All rows go in one transaction. Any exception skips setTransactionSuccessful, so
     * endTransaction rolls every row back and 0 is returned.
     */
    public long insertPasswords(Password...passwordArray) {
        SQLiteDatabase sqLiteDatabase = writableDatabase();
        sqLiteDatabase.beginTransaction();
        long successRowsCount = 0;
        try {
            for (Password password : passwordArray) {
                // Counts each insert that returns a new row id rather than -1.
                if (sqLiteDatabase.insert(Password.TABLE_NAME, null, password.toContentValues()) != -1) successRowsCount++;
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            successRowsCount = 0;
            e.printStackTrace();
        } finally {
            sqLiteDatabase.endTransaction();
        }
        return successRowsCount;
    }


    /**
     * Forwards the array as the varargs of insertPasswords.
     */
    public long insertPasswordArray(Password[] passwords) {
        return insertPasswords(passwords);
    }


    /**
     * The transaction is ended without being marked successful; nothing is written here, so there
     * is nothing to commit. The returned list is fixed-size and backed by the array.
     */
    public List<Password> getAllPasswords() {
        SQLiteDatabase sqLiteDatabase = readableDatabase();
        sqLiteDatabase.beginTransaction();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM password WHERE isDeleted = 0", new String[0]);
        Password[] passwords = Password.createArrayFromCursor(cursor);
        cursor.close();
        sqLiteDatabase.endTransaction();
        return Arrays.asList(passwords);
    }
}
