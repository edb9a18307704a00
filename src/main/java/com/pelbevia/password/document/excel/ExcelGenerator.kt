/*
 * Provides a template for .xlsx exports. generateSync runs the pre hook on the main thread, then
 * empties the Excel export folder. A subclass fills a fresh workbook, which is written to a path
 * built from the subclass's name, and the post hook runs on the main thread before the path is
 * returned. generateAsync runs the same steps on IO and passes the path to an optional listener on
 * the main thread.
 */
package com.pelbevia.password.document.excel

import com.pelbevia.password.export.ExportPaths
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.poi.xssf.usermodel.XSSFWorkbook

abstract class ExcelGenerator<T : IExcelData> {

    private var excelPath = ""

    init {
        initializeJavaEnv()
    }

    /**
     * These system properties are process-wide, so they are set again by every new generator and
     * point POI's StAX factories at the Aalto implementations.
     */
    private fun initializeJavaEnv() {
        System.setProperty(
            "org.apache.poi.javax.xml.stream.XMLInputFactory",
            "com.fasterxml.aalto.stax.InputFactoryImpl"
        )
        System.setProperty(
            "org.apache.poi.javax.xml.stream.XMLOutputFactory",
            "com.fasterxml.aalto.stax.OutputFactoryImpl"
        )
        System.setProperty(
            "org.apache.poi.javax.xml.stream.XMLEventFactory",
            "com.fasterxml.aalto.stax.EventFactoryImpl"
        )
    }

    abstract fun getExcelName(excelData: T): String

    protected open fun onPreGenerate(excelData: T) {}

    protected abstract fun onGenerating(excelData: T, xssfWorkbook: XSSFWorkbook)

    protected open fun onPostGenerate(excelData: T) {}

    protected fun writeExcel(xssfWorkbook: XSSFWorkbook, outputStream: OutputStream) {
        xssfWorkbook.write(outputStream)
        xssfWorkbook.close()
    }

    protected fun getExcelFilePath(excelData: T): String {
        // The path is cached after the first call, so later calls on the same instance keep the
        // first name even when given different data.
        if (excelPath.isEmpty()) excelPath = ExportPaths.excelFilePath(getExcelName(excelData))
        return excelPath
    }

    fun generateAsync(excelData: T, listener: OnGeneratorListener?) {
        // The launch runs on Main, so the listener is called on the main thread while the
        // generation itself moves to IO.
        CoroutineScope(Dispatchers.IO).launch(Dispatchers.Main) {
            val excelFilePath = withContext(Dispatchers.IO) { generateSync(excelData) }
            listener?.onGenerator(excelFilePath)
        }
    }


    suspend fun generateSync(excelData: T): String {
        withContext(Dispatchers.Main) { onPreGenerate(excelData) }
        // Removes the whole Excel export folder, deleting any workbook left there by an earlier
        // run.
        ExportPaths.clearExcelDir()
        val excelFilePath = getExcelFilePath(excelData)
        val excelFile = File(excelFilePath)
        val workbook = XSSFWorkbook()
        onGenerating(excelData, workbook)
        // The workbook and the file stream are closed after writing.
        FileOutputStream(excelFile).use { writeExcel(workbook, it) }
        withContext(Dispatchers.Main) { onPostGenerate(excelData) }
        return excelFilePath
    }

    interface OnGeneratorListener {
        fun onGenerator(excelFilePath: String)
    }

    companion object {
        private const val TAG = "ExcelGenerator"
    }


}
