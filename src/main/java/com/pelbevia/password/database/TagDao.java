/*
 * Singleton access to the tag table: batch inserts in one transaction and lookup of tags by a list
 * of identifiers. Password uses that lookup to turn stored identifier arrays back into Tag
 * objects.
 */
package com.pelbevia.password.database;

import android.database.Cursor;

import com.pelbevia.password.data.Tag;

import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public final class TagDao extends BaseDao {

    private static TagDao instance;

    private TagDao() {
    }

    /**
     * Uses the same double-checked creation under the class lock as PasswordDao.
     */
    public static TagDao getInstance() {
        if (instance == null) {
            synchronized (TagDao.class) {
                if (instance == null) {
                    instance = new TagDao();
                }
            }
        }
        return instance;
    }

    /**
     * All tags go in one transaction. An exception skips setTransactionSuccessful, so none of them
     * are kept and 0 is returned; otherwise the count of rows inserted.
     */
    public long insertTags(Tag... tagArray) {
        SQLiteDatabase sqLiteDatabase = writableDatabase();
        sqLiteDatabase.beginTransaction();
        long successRowsCount = 0;
        try {
            for (Tag tag : tagArray) {
                if (sqLiteDatabase.insert(Tag.TABLE_NAME, null, tag.toContentValues()) != -1) successRowsCount++;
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
     * Forwards the array as the varargs of insertTags.
     */
    public long insertTagArray(Tag[] tags) {
        return insertTags(tags);
    }


    /**
     * Expects a non-empty list: three identifiers give IN (?,?,?) with one bound placeholder each,
     * while an empty list would give IN (). Rows are returned whatever their isDeleted value, in
     * the order the query yields them.
     */
    public List<Tag> findTagsByIdentifiers(List<String> identifiers) {
        // One bound parameter per identifier
        StringBuilder whereBuilder = new StringBuilder();
        for (String identifier : identifiers) {
            if (whereBuilder.length() > 0) whereBuilder.append(",");
            whereBuilder.append("?");
        }
        String sql = " SELECT * FROM `tag` WHERE `identifier` IN ("
                + whereBuilder.toString() + ")";

        SQLiteDatabase sqLiteDatabase = readableDatabase();
        sqLiteDatabase.beginTransaction();
        // toArray supplies the bound values in the same order as the placeholders.
        Cursor cursor = sqLiteDatabase.rawQuery(sql, identifiers.toArray(new String[0]));
        Tag[] tags = Tag.createArrayFromCursor(cursor);
        cursor.close();
        sqLiteDatabase.endTransaction();
        return Arrays.asList(tags);
    }
}
