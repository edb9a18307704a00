/*
 * A saved credential record with title, account, password, website, notes and linked tags, plus
 * its conversion to and from rows of the password table. Tags are stored in the row only as a JSON
 * array of tag identifiers. Reading rows turns those identifiers back into Tag objects through
 * TagDao, and writing builds the array from each tag's identifier. The column names written match
 * those looked up when reading.
 */
package com.pelbevia.password.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelbevia.password.database.TagDao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class Password extends BaseData {
    public static final String TABLE_NAME = "password";
    private static final String TAG = "Password";
    private String title;
    private String account;
    private String password;
    private String website;
    private String notes;
    /**
     * The three-argument constructor starts this as an empty list; toContentValues iterates it
     * without a check, so it must not be null.
     */
    private List<Tag> tags;

    public Password(String title, String account, String password) {
        this(title, account, password, new ArrayList<>(), "", "");
    }

    public Password(String title, String account, String password, List<Tag> tags, String website, String notes) {
        this.title = title;
        this.account = account;
        this.password = password;
        this.tags = tags;
        this.website = website;
        this.notes = notes;
    }

    /**
     * Expects a cursor positioned before its first row: the array is sized to the row count and
     * each row is stored at its cursor position, so the array follows query order.
     */
    public static Password[] createArrayFromCursor(Cursor cursor) {
        int identifierIndex = cursor.getColumnIndex("identifier");
        int createMillisecondsIndex = cursor.getColumnIndex("createMilliseconds");
        int updateMillisecondsIndex = cursor.getColumnIndex("updateMilliseconds");
        int isDeletedIndex = cursor.getColumnIndex("isDeleted");
        int titleIndex = cursor.getColumnIndex("title");
        int accountIndex = cursor.getColumnIndex("account");
        int passwordIndex = cursor.getColumnIndex("password");
        int tagsIndex = cursor.getColumnIndex("tags");
        int websiteIndex = cursor.getColumnIndex("website");
        int notesIndex = cursor.getColumnIndex("notes");
        Password[] passwordArray = new Password[cursor.getCount()];
        while (cursor.moveToNext()) {
            String identifier = cursor.getString(identifierIndex);
            long createMilliseconds = cursor.getLong(createMillisecondsIndex);
            long updateMilliseconds = cursor.getLong(updateMillisecondsIndex);
            int isDeleted = cursor.getInt(isDeletedIndex);
            String title = cursor.getString(titleIndex);
            String account = cursor.getString(accountIndex);
            String password = cursor.getString(passwordIndex);
            List<String> tagIdentifiers = new ArrayList<>();
            // The tags column holds a JSON array of identifier strings such as ["id1","id2"]; if
            // it does not parse, the stack trace is printed and the record gets no tags.
            try {
                JSONArray tagIdentifierArray = new JSONArray(cursor.getString(tagsIndex));
                tagIdentifiers = new LinkedList<>();
                for (int i = 0; i < tagIdentifierArray.length(); i++) {
                    tagIdentifiers.add(tagIdentifierArray.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            List<Tag> tags = new ArrayList<>();
            // Skipping the lookup for an empty list keeps TagDao from building an IN () clause
            // with no parameters; identifiers with no row in the tag table are simply absent from
            // the result.
            if (!tagIdentifiers.isEmpty()) {
                tags.addAll(TagDao.getInstance().findTagsByIdentifiers(tagIdentifiers));
            }
            String website = cursor.getString(websiteIndex);
            String notes = cursor.getString(notesIndex);
            // Built with the short constructor, which gives a fresh UUID and timestamps; the
            // stored identifier and times then overwrite them.
            Password tmpPassword = new Password(title, account, password);
            tmpPassword.setIdentifier(identifier);
            tmpPassword.setCreateMilliseconds(createMilliseconds);
            tmpPassword.setUpdateMilliseconds(updateMilliseconds);
            tmpPassword.setIsDeleted(isDeleted);
            tmpPassword.setTags(tags);
            tmpPassword.setNotes(notes);
            tmpPassword.setWebsite(website);
            passwordArray[cursor.getPosition()] = tmpPassword;
        }
        return passwordArray;
    }

    /**
     * Blank title, account and password, with empty website, notes and tag list.
     */
    public static Password empty() {
        return new Password("", "", "");
    }

    /**
     * The name depends only on the current time: password_ followed by 14 digits running from year
     * to second, formatted in the default locale.
     */
    public static String getDocumentFileName(List<Password> list) {
        return "password_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
    }

    public String getAccount() {
        return this.account;
    }

    /**
     * Wraps this record in a one-element list for the list-based overload.
     */
    public String getDocumentFileName() {
        ArrayList<Password> passwords = new ArrayList<>();
        passwords.add(this);
        return getDocumentFileName(passwords);
    }

    public String getNotes() {
        return this.notes;
    }

    public String getPassword() {
        return this.password;
    }

    public List<Tag> getTags() {
        return this.tags;
    }

    public String getTitle() {
        return this.title;
    }

    public String getWebsite() {
        return this.website;
    }

    public Password setAccount(String account) {
        this.account = account;
        return this;
    }

    public Password setNotes(String notes) {
        this.notes = notes;
        return this;
    }

    public Password setPassword(String password) {
        this.password = password;
        return this;
    }

    public Password setTags(List<Tag> tags) {
        this.tags = tags;
        return this;
    }

    public Password setTitle(String title) {
        this.title = title;
        return this;
    }

    public Password setWebsite(String website) {
        this.website = website;
        return this;
    }

    /**
     * Quotes each tag identifier and joins them with commas, so two tags with identifiers a and b
     * give ["a","b"] and no tags give []; identifiers are written as they are, without escaping.
     */
    public ContentValues toContentValues() {
        StringBuilder stringBuilder = new StringBuilder();
        for (Tag tag : this.tags) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append(",");
            }
            stringBuilder.append("\"");
            stringBuilder.append(tag.getIdentifier());
            stringBuilder.append("\"");
        }
        ContentValues values = new ContentValues();
        values.put("identifier", getIdentifier());
        values.put("createMilliseconds", getCreateMilliseconds());
        values.put("updateMilliseconds", getUpdateMilliseconds());
        values.put("isDeleted", getIsDeleted());
        values.put("title", this.title);
        values.put("account", this.account);
        values.put("password", this.password);
        values.put("tags", "[" + stringBuilder + "]");
        values.put("website", this.website);
        values.put("notes", this.notes);
        return values;
    }
}
