/*
 * Writes the given passwords into a one-sheet Apache POI workbook through the ExcelGenerator
 * hooks. onPreGenerate rewrites the selected fields in place: ALL expands to every real field, and
 * the list is put in declaration order. onGenerating turns each password into a detail, writes a
 * header row of field labels at row 0 and one row per detail below it, then sets the print area
 * and A4 page fitting. Each field's column is its index in the selected list, so header and data
 * line up. New cells share one cached bordered style, and printArea in the data object widens as
 * cells are written.
 */
package com.pelbevia.password.password.excel

import com.pelbevia.password.data.Password
import com.pelbevia.password.document.excel.ExcelGenerator
import com.pelbevia.password.password.data.PasswordDetailField
import com.pelbevia.password.password.excel.data.PasswordExcelData
import java.util.Date
import kotlin.math.max
import org.apache.poi.ss.format.CellFormatType
import org.apache.poi.ss.usermodel.BorderStyle
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.PrintSetup
import org.apache.poi.ss.usermodel.VerticalAlignment
import org.apache.poi.xssf.usermodel.XSSFCell
import org.apache.poi.xssf.usermodel.XSSFCellStyle
import org.apache.poi.xssf.usermodel.XSSFColor
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook

class PasswordExcelGenerator : ExcelGenerator<PasswordExcelData>() {

    companion object {
        /**
         * setColumnWidth counts in 1/256 of a character, so 10 * 512 = 5120 gives columns about 20
         * characters wide.
         */
        private const val CELL_WIDTH = 10 * 512
        private const val TAG = "PasswordExcelGenerator"
    }

    /**
     * Built on the first new cell and then reused, so every cell this instance creates shares one
     * style object.
     */
    private var cellStyle: XSSFCellStyle? = null

    /**
     * Each overload picks the cell type from the value's type. The Date overload passes a format
     * type instead.
     */
    private fun addLabel(sheet: XSSFSheet, column: Int, rowIndex: Int, value: Double) {
        setLabel(sheet, column, rowIndex, null, Cell.CELL_TYPE_NUMERIC).setCellValue(value)
    }

    private fun addLabel(sheet: XSSFSheet, column: Int, rowIndex: Int, value: String) {
        setLabel(sheet, column, rowIndex, null, Cell.CELL_TYPE_STRING).setCellValue(value)
    }

    private fun addLabel(sheet: XSSFSheet, column: Int, rowIndex: Int, value: Date) {
        setLabel(sheet, column, rowIndex, CellFormatType.DATE).setCellValue(value)
    }

    private fun addLabel(sheet: XSSFSheet, column: Int, rowIndex: Int, value: Boolean) {
        setLabel(sheet, column, rowIndex, null, Cell.CELL_TYPE_BOOLEAN).setCellValue(value)
    }

    /**
     * Returns the cached style if it exists. Otherwise it builds a style with wrapped text, thin
     * borders in one colour on all four sides, and vertical centring.
     */
    private fun getXssfCellStyle(sheet: XSSFSheet): XSSFCellStyle {
        if (cellStyle != null) {
            return cellStyle!!
        }
        cellStyle = sheet.workbook.createCellStyle()
        cellStyle!!.wrapText = true
        val color = XSSFColor()
        color.setRGB(byteArrayOf(0, 0, 0))
        cellStyle!!.setBorderTop(BorderStyle.THIN)
        cellStyle!!.setBorderRight(BorderStyle.THIN)
        cellStyle!!.setBorderBottom(BorderStyle.THIN)
        cellStyle!!.setBorderLeft(BorderStyle.THIN)
        cellStyle!!.setTopBorderColor(color)
        cellStyle!!.setBottomBorderColor(color)
        cellStyle!!.setRightBorderColor(color)
        cellStyle!!.setLeftBorderColor(color)
        cellStyle!!.setVerticalAlignment(VerticalAlignment.CENTER)
        return cellStyle!!
    }

    private fun setLabel(
        sheet: XSSFSheet,
        column: Int,
        rowIndex: Int,
        type: CellFormatType? = null,
        cellType: Int? = null
    ): XSSFCell {
        // Existing rows and cells are reused, so writing twice to one position only replaces the
        // value. Only newly created cells get the style.
        var row = sheet.getRow(rowIndex)
        if (row == null) {
            row = sheet.createRow(rowIndex)
        }
        var cell = row.getCell(column)
        if (cell == null) {
            val xssfCellStyle = getXssfCellStyle(sheet)
            // With a format type the cell is created with the default type; otherwise cellType is
            // passed to createCell.
            if (type != null) {
                cell = row.createCell(column)
            } else if (cellType != null) {
                cell = row.createCell(column, cellType)
            }
            // Both callers without a type pass cellType, so cell is set here; a call with neither
            // would throw.
            cell!!.cellStyle = xssfCellStyle
        }
        // Runs on every call, even for a cell that already exists.
        sheet.setColumnWidth(column, CELL_WIDTH)
        return cell
    }

    /**
     * Data rows start at row 1, below the header that writeTitleRow puts at row 0.
     */
    private fun writePasswordDataRows(data: PasswordExcelData, sheet: XSSFSheet) {
        val details = data.passwordDetails
        val providedDetailFields = data.selectedPasswordDetailFields
        val startRowIndex = 1
        for (detail in details) {
            // The row is the detail's position plus one, so the first detail lands on row 1.
            val rowIndex = details.indexOf(detail) + startRowIndex
            // With a selection of [TITLE, PASSWORD], the title goes in column 0 and the password
            // in column 1. ACCOUNT gives -1 and is skipped.
            var columnIndex = providedDetailFields.indexOf(PasswordDetailField.TITLE)
            if (columnIndex >= 0) {
                addLabel(sheet, columnIndex, rowIndex, detail.title)
                // endColumn ends as the rightmost column written.
                data.printArea.endColumn = max(data.printArea.endColumn, columnIndex)
            }
            columnIndex = providedDetailFields.indexOf(PasswordDetailField.ACCOUNT)
            if (columnIndex >= 0) {
                addLabel(sheet, columnIndex, rowIndex, detail.account)
                data.printArea.endColumn = max(data.printArea.endColumn, columnIndex)
            }
            columnIndex = providedDetailFields.indexOf(PasswordDetailField.PASSWORD)
            if (columnIndex >= 0) {
                addLabel(sheet, columnIndex, rowIndex, detail.password)
                data.printArea.endColumn = max(data.printArea.endColumn, columnIndex)
            }
            columnIndex = providedDetailFields.indexOf(PasswordDetailField.TAGS)
            if (columnIndex >= 0) {
                // Tag titles are joined with commas: tags titled "mail" and "work" give
                // "mail,work".
                addLabel(sheet, columnIndex, rowIndex, detail.tags.joinToString(",") { it.title })
                data.printArea.endColumn = max(data.printArea.endColumn, columnIndex)
            }
            columnIndex = providedDetailFields.indexOf(PasswordDetailField.WEBSITE)
            if (columnIndex >= 0) {
                addLabel(sheet, columnIndex, rowIndex, detail.website)
                data.printArea.endColumn = max(data.printArea.endColumn, columnIndex)
            }
            columnIndex = providedDetailFields.indexOf(PasswordDetailField.NOTES)
            if (columnIndex >= 0) {
                addLabel(sheet, columnIndex, rowIndex, detail.notes)
                data.printArea.endColumn = max(data.printArea.endColumn, columnIndex)
            }
            // endRow ends as the last data row, so three details give at least 3.
            data.printArea.endRow = max(data.printArea.endRow, rowIndex)
        }

    }

    /**
     * Puts each field's label in row 0 at the same index used for its data column.
     */
    private fun writeTitleRow(data: PasswordExcelData, sheet: XSSFSheet) {
        val fields = data.selectedPasswordDetailFields
        fields.forEach {
            addLabel(sheet, fields.indexOf(it), 0, it.displayText)
        }
    }

    override fun getExcelName(excelData: PasswordExcelData): String {
        return Password.getDocumentFileName(excelData.passwords)
    }

    override fun onGenerating(excelData: PasswordExcelData, xssfWorkbook: XSSFWorkbook) {

        // Details are appended to whatever passwordDetails already holds, one for each password in
        // order.
        excelData.passwords.forEach {
            excelData.passwordDetails.add(PasswordExcelData.PasswordDetail.create(it))
        }

        val sheet = xssfWorkbook.createSheet("Sheet1")
        // Gridlines show on screen but are not printed. On paper, the cell borders from the shared
        // style mark the table.
        sheet.isDisplayGridlines = true
        sheet.isPrintGridlines = false
        sheet.fitToPage = true
        writeTitleRow(excelData, sheet)
        writePasswordDataRows(excelData, sheet)
        // Sheet index 0 is the sheet created above, the only one this method adds.
        xssfWorkbook.setPrintArea(
            0, excelData.printArea.startColumn, excelData.printArea.endColumn,
            excelData.printArea.startRow, excelData.printArea.endRow
        )
        val printSetup = sheet.printSetup
        printSetup.paperSize = PrintSetup.A4_PAPERSIZE //设置为A4纸
        // One page wide. A height of 0 leaves the page count down the sheet unlimited.
        printSetup.fitWidth = 1.toShort()
        printSetup.fitHeight = 0.toShort()


    }

    override fun onPostGenerate(excelData: PasswordExcelData) {

    }

    override fun onPreGenerate(excelData: PasswordExcelData) {
        // [NOTES, ALL] becomes every constant except ALL, in declaration order.
        if(excelData.selectedPasswordDetailFields.contains(PasswordDetailField.ALL)){
            excelData.selectedPasswordDetailFields.clear()
            excelData.selectedPasswordDetailFields.addAll(PasswordDetailField.values())
            excelData.selectedPasswordDetailFields.remove(PasswordDetailField.ALL)
        }
        // The list is sorted as a copy and written back into the same list, so the later writes
        // see [PASSWORD, TITLE] as [TITLE, PASSWORD].
        val providedDetailFields = ArrayList(excelData.selectedPasswordDetailFields)
        PasswordDetailField.sort(providedDetailFields)
        excelData.selectedPasswordDetailFields.clear()
        excelData.selectedPasswordDetailFields.addAll(providedDetailFields)
    }
}
