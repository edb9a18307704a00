/*
 * Generates one PDF file through a fixed sequence of hooks that subclasses fill in.
 * generatePdfDocumentAsync runs generatePdfDocumentSync on the IO dispatcher and hands the
 * GenerateResult to the listener on Main. The sync path runs onPreGenerate on Main, then
 * preparePdfRenderModel and preparePdfPaper. It then opens a document at the path built from
 * getPdfFileName, lets onGenerating draw into it, and closes it. Last come onPostGenerateWork and
 * then onPostGenerate on Main. The two PingFang fonts are cached per generator instance.
 */
package com.pelbevia.password.document.pdf.itext

import com.itextpdf.kernel.font.PdfFont
import com.itextpdf.kernel.font.PdfFontFactory
import com.itextpdf.kernel.geom.PageSize
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfWriter
import com.itextpdf.layout.Document
import com.pelbevia.password.App
import com.pelbevia.password.export.ExportPaths
import com.pelbevia.password.document.pdf.IPdfRenderData
import com.pelbevia.password.graphics.Paper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * PDF文档生成基类，定义了一些通用的方法，子类可根据自己的需求实现或重写一些方法
 */
abstract class PdfDocumentGenerator<T : IPdfRenderData> {

    interface OnGenerateListener {
        fun onGenerate(result: GenerateResult)
    }

    /**
     * Loaded on first request and reused afterwards unless a caller passes useCache = false.
     */
    private var pingFangMediumFont: PdfFont? = null
    private var pingFangRegularFont: PdfFont? = null

    companion object {
        private const val TAG = "PdfDocumentGenerator"

        @JvmStatic
        fun createA4(): Paper.A4 {
            val a4Paper = Paper.A4()
            // The scale is PageSize.A4.width divided by the paper's own width. If that width were
            // 1190, the scale would be half of the A4 point width over 595, giving 0.5.
            a4Paper.setScale(PageSize.A4.width / a4Paper.width)
            return a4Paper
        }
    }

    data class GenerateResult(
        var isSuccess: Boolean,
        var errorMessage: String,
        var pdfFilePath: String
    )

    fun generatePdfDocumentAsync(
        pdfRenderModel: T,
        listener: OnGenerateListener? = null
    ) {
        /**
         * The launch context replaces the scope's IO dispatcher, so the body and the listener call
         * run on Main while the generation itself is moved to IO.
         */
        CoroutineScope(Dispatchers.IO).launch(Dispatchers.Main) {
            val generateResult =
                withContext(Dispatchers.IO) {
                    generatePdfDocumentSync(pdfRenderModel)
                }
            listener?.onGenerate(generateResult)
        }
    }

    suspend fun generatePdfDocumentSync(data: T): GenerateResult {
        // This finishes before any preparation starts, and the default implementation empties the
        // PDF directory before the new file is written there.
        withContext(Dispatchers.Main) {
            onPreGenerate(data)
        }
        // These two calls and onPreGenerate sit outside the try block, so their exceptions
        // propagate to the caller instead of becoming a failed GenerateResult.
        preparePdfRenderModel(data)
        preparePdfPaper(data)

        val pdfFile = getPdfFilePath()
        return try {
            val writer = PdfWriter(pdfFile)
            val pdfDocument = PdfDocument(writer)
            val document = Document(pdfDocument)

            onGenerating(pdfDocument, data)

            // Closing the layout Document also closes the PdfDocument and its writer, so the file
            // is complete before the post hooks receive its path.
            document.close()

            onPostGenerateWork(data, pdfFile)

            withContext(Dispatchers.Main) {
                onPostGenerate(data, pdfFile)
            }

            GenerateResult(true, "", pdfFile)
        } catch (e: Exception) {
            // Any exception from writing, drawing or the post hooks becomes a failure result. It
            // falls back to a fixed message when none is present, and the path is still returned.
            GenerateResult(false, e.localizedMessage ?: "error no message", pdfFile)
        }
    }

    private fun getPdfFilePath(): String {
        return ExportPaths.pdfFilePath(getPdfFileName())
    }

    protected abstract fun getPdfFileName(): String

    /**
     * Passing useCache = false reads the asset again and replaces the cached font. The font is
     * embedded with Identity-H encoding.
     */
    protected fun getPingFangMediumFont(useCache: Boolean = true): PdfFont {
        if (pingFangMediumFont == null || !useCache) {
            val asset = App.instance.assets.open("fonts/PingFangMedium.ttf").use { it.readBytes() }
            pingFangMediumFont = PdfFontFactory.createFont(asset, "Identity-H", true)
        }
        return pingFangMediumFont!!
    }

    protected fun getPingFangRegularFont(useCache: Boolean = true): PdfFont {
        if (pingFangRegularFont == null || !useCache) {
            val asset = App.instance.assets.open("fonts/PingFangRegular.ttf").use { it.readBytes() }
            pingFangRegularFont = PdfFontFactory.createFont(asset, "Identity-H", true)
        }
        return pingFangRegularFont!!
    }

    /**
     * Unlike the PingFang fonts, this font is created again on every call.
     */
    protected fun getStSongLightFont(): PdfFont {
        val documentFont = PdfFontFactory.createFont(
            "STSong-Light",
            "UniGB-UCS2-H",
            true
        )
        return documentFont
    }

    protected abstract fun onGenerating(
        pdfDocument: PdfDocument,
        pdfRenderModel: T
    )

    protected open fun onPreGenerate(pdfRenderModel: T) {
        ExportPaths.clearPdfDir()
    }

    protected abstract fun preparePdfPaper(pdfRenderModel: T)

    protected open fun preparePdfRenderModel(pdfRenderModel: T) {

    }

    protected open fun onPostGenerateWork(pdfRenderModel: T, pdfFilePath: String) {

    }

    protected open fun onPostGenerate(
        pdfRenderModel: T,
        pdfFilePath: String
    ) {

    }

}
