/*
 * Holds the settings for one password export: the source PasswordFile, language and country codes,
 * whether to encrypt and with which key, and which fields to include. Field choices arrive as
 * integer indexes into PasswordDetailField's declared order. applyIndex turns them into the fields
 * set and asks the PasswordFile to restore its own type index. It must therefore run after
 * setFieldIndexs and before getFields is read, because fields stays null until then unless
 * setFields is called.
 */
package com.pelbevia.password.intergration.document;

import com.pelbevia.password.password.data.PasswordDetailField;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExportOptions {

    private static final String TAG = ExportOptions.class.getSimpleName();

    private PasswordFile passwordFile;
    private String encryptionKey;
    private String languageCode;
    private String countryCode;
    private boolean isEncryption;
    private Set<PasswordDetailField> fields;

    // Indexes of the PasswordDetailField values to export
    private List<Integer> fieldIndexs;

    // Restores the enum values from their indexes
    public void applyIndex() {
        if (passwordFile != null) {
            passwordFile.applyTypeIndex();
        }
        applyFieldIndexs();
    }

    public void applyFieldIndexs() {
        // Builds a new set on each call, replacing any earlier fields and merging duplicates:
        // indexes [0, 2, 0] yield the two constants at ordinals 0 and 2.
        Set<PasswordDetailField> fieldSet = new HashSet<>();
        for (int i = 0; i < fieldIndexs.size(); i++) {
            // A null index list fails at size(), and an index outside the enum's range throws
            // ArrayIndexOutOfBoundsException.
            fieldSet.add(PasswordDetailField.values()[fieldIndexs.get(i)]);
        }
        this.fields = fieldSet;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public List<Integer> getFieldIndexs() {
        return fieldIndexs;
    }

    public Set<PasswordDetailField> getFields() {
        return fields;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public PasswordFile getPasswordFile() {
        return passwordFile;
    }

    public boolean isEncryption() {
        return isEncryption;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setEncryption(boolean encryption) {
        isEncryption = encryption;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public void setFieldIndexs(List<Integer> fieldIndexs) {
        this.fieldIndexs = fieldIndexs;
    }

    public void setFields(Set<PasswordDetailField> fields) {
        this.fields = fields;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public void setPasswordFile(PasswordFile passwordFile) {
        this.passwordFile = passwordFile;
    }
}
