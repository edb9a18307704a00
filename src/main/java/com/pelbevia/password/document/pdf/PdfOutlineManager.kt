/*
 * Copies every page of a source PDF into a new file with iText 5 and lets callers add top-level
 * bookmarks that jump to a page. The constructor opens the output and imports the pages. After
 * that, addOutline may be called any number of times, and close must come last to finish writing
 * the target file.
 */
package com.pelbevia.password.document.pdf

import com.itextpdf.text.pdf.PdfAction
import com.itextpdf.text.pdf.PdfCopy
import com.itextpdf.text.pdf.PdfDestination
import com.itextpdf.text.pdf.PdfDocument
import com.itextpdf.text.pdf.PdfOutline
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.PdfWriter
import java.io.FileOutputStream

//pdf书签工具
class PdfOutlineManager(
    private val fromFilePath: String,
    private val toFilePath: String
) {
    companion object {
        private const val TAG = "PdfOutlineUtil"
    }

    private var pdfDocument: PdfDocument? = null
    private var pdfCopy: PdfCopy? = null
    private var rootOutline: PdfOutline? = null

    init {
        pdfDocument = PdfDocument()
        pdfCopy = PdfCopy(pdfDocument!!, FileOutputStream(toFilePath))
        pdfCopy!!.setViewerPreferences(PdfWriter.PageModeUseOutlines)
        pdfDocument?.addWriter(pdfCopy)
        pdfDocument?.setPageSize(pdfDocument?.pageSize)
        pdfDocument?.open()
        val reader = PdfReader(fromFilePath)
        for (i in 1..reader.numberOfPages) {
            pdfCopy!!.addPage(pdfCopy!!.getImportedPage(reader, i))
        }
        // Releases the reader's data and closes the source once all pages are imported.
        pdfCopy!!.freeReader(reader)
        reader.close()
        rootOutline = pdfCopy!!.rootOutline
    }

    fun addOutline(title: String, pageNum: Int) {
        val action = PdfAction.gotoLocalPage(
            pageNum,
            PdfDestination(PdfDestination.FIT),
            pdfCopy
        )
        // The constructor attaches the new entry under the root outline taken after page import,
        // so the returned object need not be kept.
        PdfOutline(rootOutline, action, title)
    }

    fun close() {
        pdfDocument?.close()
    }
}
