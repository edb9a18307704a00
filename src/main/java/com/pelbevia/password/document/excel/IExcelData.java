/*
 * Declares an empty interface; it has no members to implement.
 */
package com.pelbevia.password.document.excel;

public interface IExcelData {

}
