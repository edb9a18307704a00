/*
 * Enumerates three password file formats: Excel, PDF and JSON.
 */
package com.pelbevia.password.intergration.document;

public enum PasswordFileType {
    EXCEL,
    PDF,
    JSON
}
