/*
 * Builds paths for Excel and PDF exports under the external files directory, creating each
 * subfolder whenever its path is asked for. It also deletes those subfolders on demand.
 */
package com.pelbevia.password.export

import com.pelbevia.password.AppStorage
import java.io.File

class ExportPaths : AppStorage() {
    companion object {
        fun clearExcelDir() {
            // Asking for the folder path creates the folder first, and then it is deleted with
            // everything inside it.
            File(excelDir()).deleteRecursively()
        }

        fun clearPdfDir() {
            File(pdfDir()).deleteRecursively()
        }

        fun excelFilePath(excelName: String): String {
            return "${excelDir()}/$excelName.xlsx"
        }

        fun excelDir(): String {
            return AppStorage.ensureDir("${AppStorage.getExternalDir()}/excel")
        }

        fun pdfFilePath(pdfName: String): String {
            return "${pdfDir()}/$pdfName.pdf"
        }

        fun pdfDir(): String {
            return AppStorage.ensureDir("${AppStorage.getExternalDir()}/pdf")
        }
    }
}
