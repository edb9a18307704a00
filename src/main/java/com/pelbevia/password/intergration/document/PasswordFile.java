package com.pelbevia.password.intergration.document;

/**
 * The document type arrives as its index in PasswordFileType and is restored by applyTypeIndex.
 */
public class PasswordFile {

    private int typeIndex;
    private PasswordFileType type;

    public void applyTypeIndex() {
        // An index outside PasswordFileType throws ArrayIndexOutOfBoundsException. In the tests, 0
        // writes .xlsx and 1 writes .pdf.
        type = PasswordFileType.values()[typeIndex];
    }

    public PasswordFileType getType() {
        return type;
    }
}
