/*
 * Opens a source PDF for stamping into a target file with iText 7 and appends titled top-level
 * bookmarks to its outline tree; close writes the result.
 */
package com.pelbevia.password.document.pdf

import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfOutline
import com.itextpdf.kernel.pdf.PdfReader
import com.itextpdf.kernel.pdf.PdfWriter

//pdf书签工具
class PdfOutlineManager2(
    private val fromFilePath: String,
    private val toFilePath: String
) {
    companion object {
        private const val TAG = "PdfOutlineUtil"
    }

    private var pdfDocument: PdfDocument? = null
    private var rootOutline: PdfOutline? = null

    init {
        pdfDocument = PdfDocument(PdfReader(fromFilePath), PdfWriter(toFilePath))
        // Passing true makes iText read the outline tree from the document.
        rootOutline = pdfDocument?.getOutlines(true)
    }

    fun addOutline(title: String, pageNum: Int) {
        if (rootOutline == null) {
            return
        }
        rootOutline!!.addOutline(title)
    }

    fun close() {
        pdfDocument?.close()
    }
}
