/*
 * Tests the Excel generator and parser directly. It checks the header order and row contents of an
 * exported sheet and that the sheet parses back into the same passwords. It also covers missing
 * cells in .xlsx and .xls files, Chinese headers, numeric accounts, CSV input, the parser's error
 * messages and the rule that three empty rows in a row stop reading.
 */
package com.pelbevia.password

import com.pelbevia.password.data.Password
import com.pelbevia.password.data.Tag
import com.pelbevia.password.document.excel.ExcelGenerator
import com.pelbevia.password.password.data.PasswordDetailField
import com.pelbevia.password.password.data.PasswordDetailField.ACCOUNT
import com.pelbevia.password.password.data.PasswordDetailField.ALL
import com.pelbevia.password.password.data.PasswordDetailField.PASSWORD
import com.pelbevia.password.password.data.PasswordDetailField.TAGS
import com.pelbevia.password.password.data.PasswordDetailField.TITLE
import com.pelbevia.password.password.excel.PasswordExcelGenerator
import com.pelbevia.password.password.excel.PasswordExcelParser
import com.pelbevia.password.password.excel.data.PasswordExcelData
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectOutputStream
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExcelTest {

    /**
     * The first password has two tags and the second has none, so both a joined tag cell and an
     * empty one get written.
     */
    private val passwords = listOf(
        Password("Mail", "me@ex.com", "pw1", listOf(Tag("work"), Tag("home")), "", ""),
        Password("Bank", "alice", "pw2")
    )

    /** Generates as the document channel does. */
    private fun export(fields: List<PasswordDetailField>, data: PasswordExcelData = PasswordExcelData(passwords, fields.toMutableList())): String {
        val reply = Reply()
        PasswordExcelGenerator().generateAsync(data,
            object : ExcelGenerator.OnGeneratorListener {
                override fun onGenerator(excelFilePath: String) = reply.success(excelFilePath)
            })
        return reply.await().value as String
    }

    /**
     * Reads every cell of the first sheet as a string, one inner list per row.
     */
    private fun rows(path: String) = XSSFWorkbook(File(path)).getSheetAt(0).map { row -> row.map { it.stringCellValue } }

    private fun file(name: String, text: String) = File(App.instance.cacheDir, name).apply { writeText(text) }.path

    private fun parse(path: String) = PasswordExcelParser.parsePasswordFromFile(path)

    private fun error(id: Int) = App.instance.getString(id)

    @Test
    fun exportWritesHeadersInFieldOrderAndOneRowPerPassword() {
        // The fields are passed as TAGS, PASSWORD, TITLE, ACCOUNT, but the columns come out as
        // Title, Account, Password, Tag, so the column order does not follow the list. Tags are
        // joined with a bare comma, as in "work,home", and a password without tags gets an empty
        // cell.
        assertEquals(
            listOf(listOf("Title", "Account", "Password", "Tag"), listOf("Mail", "me@ex.com", "pw1", "work,home"),
                listOf("Bank", "alice", "pw2", "")),
            rows(export(listOf(TAGS, PASSWORD, TITLE, ACCOUNT)))
        )
        // ALL expands to all six headers, Website and Notes included.
        assertEquals(listOf("Title", "Account", "Password", "Tag", "Website", "Notes"), rows(export(listOf(ALL)))[0])
    }

    @Test
    fun exportedSheetParsesBack() {
        // The joined cell "work,home" parses back into two tags.
        val parsed = parse(export(listOf(TITLE, ACCOUNT, PASSWORD, TAGS))).passwords
        assertEquals(listOf("Mail me@ex.com pw1 [work, home]", "Bank alice pw2 []"),
            parsed.map { "${it.title} ${it.account} ${it.password} ${it.tags.map { tag -> tag.title }}" })
    }

    @Test
    fun exportedDataCanBeSerialized() {
        val data = PasswordExcelData(passwords, mutableListOf(ALL))
        export(listOf(ALL), data)
        // After generation the data holds one detail per password, two here, and it can still be
        // written with Java serialization.
        assertEquals(2, data.passwordDetails.size)
        ObjectOutputStream(ByteArrayOutputStream()).writeObject(data)
    }

    @Test
    fun aMissingMiddleCellKeepsLaterColumnsInPlaceInXlsxAndXls() {
        // Each workbook kind is written to a file with the matching extension, .xls for HSSF and
        // .xlsx for XSSF.
        for (workbook in listOf(XSSFWorkbook(), HSSFWorkbook())) {
            val path = File(App.instance.cacheDir, "gap.${if (workbook is HSSFWorkbook) "xls" else "xlsx"}").apply {
                workbook.createSheet().apply {
                    createRow(0).apply { listOf("Title", "Account", "Password", "Notes").forEachIndexed { i, v -> createCell(i).setCellValue(v) } }
                    // Cell 1 is left out, so Account is missing in the middle of the row.
                    createRow(1).apply { createCell(0).setCellValue("Bank"); createCell(2).setCellValue("pw") }
                }
                workbook.write(outputStream())
            }.path
            // The missing cell becomes an empty account while pw stays in Password; notes come
            // back as null, which the mapping prints as "".
            assertEquals(listOf("Bank||pw|"), parse(path).passwords.map { "${it.title}|${it.account}|${it.password}|${it.notes ?: ""}" })
        }
    }

    @Test
    fun xlsAndCsvWithChineseHeadersAndNumericAccounts() {
        val xls = File(App.instance.cacheDir, "old.xls").apply {
            HSSFWorkbook().apply {
                createSheet().apply {
                    createRow(0).apply { listOf("标题", "账号", "密码").forEachIndexed { i, v -> createCell(i).setCellValue(v) } }
                    // The account is a numeric cell holding 123456.0.
                    createRow(1).apply { createCell(0).setCellValue("Bank"); createCell(1).setCellValue(123456.0); createCell(2).setCellValue("pw") }
                }
            }.write(outputStream())
        }.path
        val csv = file("new.csv", "标题,账号,密码\nShop,carol,pw4\n")
        // The numeric account is read as "123456" with no decimal part, and the Chinese headers
        // are matched like Title, Account and Password.
        assertEquals(listOf("Bank 123456 pw"), parse(xls).passwords.map { "${it.title} ${it.account} ${it.password}" })
        assertEquals(listOf("Shop carol pw4"), parse(csv).passwords.map { "${it.title} ${it.account} ${it.password}" })
    }

    @Test
    fun parserErrorsAndThreeEmptyRowsInARowStopReading() {
        // A header row without an Account column gives account_column_not_found.
        assertEquals(error(R.string.account_column_not_found), parse(file("a.csv", "Title,Name,Password\nx,y,z\n")).errorMessage)
        assertEquals(error(R.string.unsupported_file), parse(file("a.json", "[]")).errorMessage)
        // Reading goes a, one empty row, b, two empty rows, c, and then three empty rows end the
        // sheet, so d is never read.
        val csv = file("gaps.csv", "Title,Account,Password\na,1,p\n,,\nb,2,p\n,,\n,,\nc,3,p\n,,\n,,\n,,\nd,4,p\n")
        assertEquals(listOf("a", "b", "c"), parse(csv).passwords.map { it.title })
    }
}
