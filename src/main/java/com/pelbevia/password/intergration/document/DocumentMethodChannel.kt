/*
 * Serves the Flutter document channel: it exports the stored passwords to an Excel or PDF file,
 * imports passwords from a chosen file, and passes documents shared by the system to a listener.
 * handleMethodCall routes by method name. Export parses the JSON options, turns their indexes into
 * a file type and fields, and replies with the generated file's path from the generator's
 * callback. Import parses the file, stores its tags and then its passwords, and replies with the
 * count. Shared-file calls go to the listener that
 * setOnCallImportPasswordDocumentFileFromSystemShare last stored, and unknown methods get
 * notImplemented.
 */
package com.pelbevia.password.intergration.document

import android.content.Context
import androidx.annotation.Keep
import com.pelbevia.password.database.PasswordDao
import com.pelbevia.password.database.TagDao
import com.pelbevia.password.document.excel.ExcelGenerator
import com.pelbevia.password.document.pdf.itext.PdfDocumentGenerator
import com.pelbevia.password.intergration.AbsAppMethodChannel
import com.pelbevia.password.password.excel.PasswordExcelGenerator
import com.pelbevia.password.password.excel.PasswordExcelParser
import com.pelbevia.password.password.excel.data.PasswordExcelData
import com.pelbevia.password.password.pdf.data.PasswordPdfRenderData
import com.pelbevia.password.password.pdf.itext.PasswordPdfDocumentGenerator
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 密码文档：导出 Excel / PDF，导入文档，导入系统分享的文档
 */
class DocumentMethodChannel(context: Context) : AbsAppMethodChannel(context) {

    /**
     * Null until a listener is set; each new set replaces the previous one.
     */
    private var onCallImportPasswordDocumentFileFromSystemShare: OnCallImportPasswordDocumentFileFromSystemShare? =
        null

    companion object {
        private const val TAG = "DocumentMethodChannel"

        const val METHOD_NAME_IMPORT_PASSWORD_DOCUMENT_FILE_FROM_SYSTEM_SHARE =
            "importPasswordDocumentFileFromSystemShare"

        const val METHOD_NAME_EXPORT_PASSWORD_DOCUMENT_FILE = "exportPasswordDocumentFile"

        const val METHOD_NAME_IMPORT_PASSWORD_DOCUMENT_FILE = "importPasswordDocumentFile"
    }

    interface OnCallImportPasswordDocumentFileFromSystemShare {
        fun onCall(call: MethodCall, result: MethodChannel.Result)
    }

    @Keep
    data class ImportPasswordDocumentFileFromSystemShareParams(val filePath: String)

    fun setOnCallImportPasswordDocumentFileFromSystemShare(
        listener: OnCallImportPasswordDocumentFileFromSystemShare
    ) {
        onCallImportPasswordDocumentFileFromSystemShare = listener
    }

    /**
     * Must match the name that the Dart side and the test harness use for this channel.
     */
    override val name: String = "com.pelbevia.password/document"

    override fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // If no listener has been set, the ?. call does nothing and result gets no reply at
            // all.
            METHOD_NAME_IMPORT_PASSWORD_DOCUMENT_FILE_FROM_SYSTEM_SHARE ->
                onCallImportPasswordDocumentFileFromSystemShare?.onCall(call, result)
            METHOD_NAME_EXPORT_PASSWORD_DOCUMENT_FILE -> callExportPasswordDocumentFile(call, result)
            METHOD_NAME_IMPORT_PASSWORD_DOCUMENT_FILE -> callImportPasswordDocumentFile(call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * Writes every stored password with the selected fields and replies the file's path.
     */
    private fun callExportPasswordDocumentFile(call: MethodCall, result: MethodChannel.Result) {
        // The options arrive with indexes, as in
        // {"passwordFile":{"typeIndex":1},"fieldIndexs":[0]}. PasswordFile.type is set only by
        // applyTypeIndex through values()[typeIndex], so the indexes are turned into values before
        // type and fields are read below; in the tests typeIndex 0 yields an .xlsx and 1 a .pdf.
        val exportOptions =
            gson.fromJson(call.argument<String>("exportOptions"), ExportOptions::class.java)
        exportOptions.applyIndex()
        // Soft-deleted passwords do not come back from allPasswords, as DatabaseTest checks.
        val passwords = PasswordDao.getInstance().allPasswords
        val fields = ArrayList(exportOptions.fields)
        when (exportOptions.passwordFile.type) {
            // The reply is sent later from the generator's callback, not before this method
            // returns; this listener only receives a path and has no error branch.
            PasswordFileType.EXCEL -> PasswordExcelGenerator().generateAsync(
                PasswordExcelData(passwords, fields),
                object : ExcelGenerator.OnGeneratorListener {
                    override fun onGenerator(excelFilePath: String) {
                        result.success(excelFilePath)
                    }
                })
            // On failure the method name becomes the error code and the generator's message
            // becomes the error text.
            PasswordFileType.PDF -> PasswordPdfDocumentGenerator().generatePdfDocumentAsync(
                PasswordPdfRenderData(passwords, fields),
                object : PdfDocumentGenerator.OnGenerateListener {
                    override fun onGenerate(generateResult: PdfDocumentGenerator.GenerateResult) {
                        if (generateResult.isSuccess) {
                            result.success(generateResult.pdfFilePath)
                        } else {
                            result.error(call.method, generateResult.errorMessage, null)
                        }
                    }
                })
            // The native side writes no JSON documents.
            else -> result.notImplemented()
        }
    }

    /**
     * Stores the parsed passwords and their tags, each tag once, and replies how many passwords
     * were imported.
     */
    private fun callImportPasswordDocumentFile(call: MethodCall, result: MethodChannel.Result) {
        // The returned errorMessage is the app's localized text, for example unsupported_file for
        // a .txt or .json file, or a missing-column message.
        val parserResult = PasswordExcelParser.parsePasswordFromFile(call.argument<String>("filePath"))
        if (!parserResult.errorMessage.isNullOrEmpty()) {
            result.error(call.method, parserResult.errorMessage, null)
            return
        }
        val passwords = parserResult.passwords
        // distinct() removes repeated tags by Tag.equals before they are written, and tags are
        // stored ahead of the passwords that list them.
        TagDao.getInstance().insertTagArray(passwords.flatMap { it.tags }.distinct().toTypedArray())
        PasswordDao.getInstance().insertPasswordArray(passwords.toTypedArray())
        // Replies with the number of parsed passwords, for example 2 for a CSV with a header and
        // two data rows.
        result.success(passwords.size)
    }
}
