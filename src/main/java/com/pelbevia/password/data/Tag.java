/*
 * A named label record that passwords refer to by identifier, with conversion to and from rows of
 * the tag table and a short list of default tags.
 */
package com.pelbevia.password.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Arrays;
import java.util.List;

public class Tag extends BaseData {
    public static final String TABLE_NAME = "tag";
    private String title;

    public Tag(String title) {
        this.title = title;
    }

    /**
     * Follows the same pattern as the password reader: it expects a cursor before its first row
     * and fills the array by cursor position, so order follows the query.
     */
    public static Tag[] createArrayFromCursor(Cursor cursor) {
        int identifierIndex = cursor.getColumnIndex("identifier");
        int createMillisecondsIndex = cursor.getColumnIndex("createMilliseconds");
        int updateMillisecondsIndex = cursor.getColumnIndex("updateMilliseconds");
        int isDeletedIndex = cursor.getColumnIndex("isDeleted");
        int titleIndex = cursor.getColumnIndex("title");
        Tag[] tags = new Tag[cursor.getCount()];
        while (cursor.moveToNext()) {
            String identifier = cursor.getString(identifierIndex);
            long createMilliseconds = cursor.getLong(createMillisecondsIndex);
            long updateMilliseconds = cursor.getLong(updateMillisecondsIndex);
            int isDeleted = cursor.getInt(isDeletedIndex);
            String title = cursor.getString(titleIndex);
            Tag tmpTag = new Tag(title);
            tmpTag.setIdentifier(identifier);
            tmpTag.setCreateMilliseconds(createMilliseconds);
            tmpTag.setUpdateMilliseconds(updateMilliseconds);
            tmpTag.setIsDeleted(isDeleted);
            tags[cursor.getPosition()] = tmpTag;
        }
        return tags;
    }

    /**
     * Tag with an empty title and fresh base fields.
     */
    public static Tag empty() {
        return new Tag("");
    }

    /**
     * Returns a fixed-size list of three new tags, each with its own fresh UUID and the current
     * time, so every call gives different identifiers.
     */
    public static List<Tag> tagsPreInsert() {
        return Arrays.asList(new Tag("QQ"), new Tag("微信"), new Tag("网站"));
    }

    public String getTitle() {
        return this.title;
    }

    public Tag setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Writes the four base columns plus title, the same names createArrayFromCursor reads back.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("identifier", getIdentifier());
        values.put("createMilliseconds", getCreateMilliseconds());
        values.put("updateMilliseconds", getUpdateMilliseconds());
        values.put("isDeleted", getIsDeleted());
        values.put("title", this.title);
        return values;
    }
}
