/*
 * Common base for stored records: each one gets a random UUID identifier, creation and update
 * times in epoch milliseconds, and a soft-delete flag. It also offers JSON conversion through the
 * shared JsonMapper and a table name taken from the class name. Subclasses write these four fields
 * to database columns alongside their own.
 */
package com.pelbevia.password.data;

import com.pelbevia.password.util.JsonMapper;

import java.io.Serializable;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public abstract class BaseData implements Serializable {

    private String identifier;

    private long createMilliseconds;

    private long updateMilliseconds;

    /**
     * 0 means live; the password listing keeps only rows where it is 0.
     */
    private int isDeleted;

    /**
     * Update time starts equal to creation time, so a new record reads as never edited.
     */
    public BaseData() {
        identifier = UUID.randomUUID().toString();
        createMilliseconds = System.currentTimeMillis();
        updateMilliseconds = createMilliseconds;
        isDeleted = 0;
    }

    public static BaseData fromJson(String json, Class<? extends BaseData> cls) {
        return JsonMapper.getInstance().fromJson(json, cls);
    }

    public long getCreateMilliseconds() {
        return createMilliseconds;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getIsDeleted() {
        return isDeleted;
    }

    /**
     * Converts the simple class name to lower snake case: every ASCII capital is lowercased and,
     * except at index 0, prefixed with an underscore, so Password gives password and a class named
     * UserTag would give user_tag.
     */
    public String getTableName() {
        String tableName = getClass().getSimpleName();
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < tableName.length(); i++) {
            String character = String.valueOf(tableName.charAt(i));
            if (Pattern.matches("[A-Z]", character)) {
                character = character.toLowerCase(Locale.ROOT);
                if (i != 0) {
                    character = "_" + character;
                }
            }
            stringBuilder.append(character);
        }
        return stringBuilder.toString();
    }

    public long getUpdateMilliseconds() {
        return updateMilliseconds;
    }

    /**
     * Setters return this typed as BaseData, so a chain started here can continue only with base
     * setters.
     */
    public BaseData setCreateMilliseconds(long createMilliseconds) {
        this.createMilliseconds = createMilliseconds;
        return this;
    }

    public BaseData setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public BaseData setIsDeleted(int isDeleted) {
        this.isDeleted = isDeleted;
        return this;
    }

    public BaseData setUpdateMilliseconds(long updateMilliseconds) {
        this.updateMilliseconds = updateMilliseconds;
        return this;
    }

    public String toJson() {
        return JsonMapper.getInstance().toJson(this);
    }
}
