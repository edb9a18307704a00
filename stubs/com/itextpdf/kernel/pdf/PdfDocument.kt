// Stand-in for iText 7's kernel documents (AGPL, not used here) over OpenPDF: a new document is
// written through OpenPDF's Document and PdfWriter; a reader plus a writer stamp an existing file
// through OpenPDF's PdfStamper.
package com.itextpdf.kernel.pdf

import com.itextpdf.kernel.geom.PageSize
import com.lowagie.text.Document
import com.lowagie.text.pdf.PdfContentByte
import com.lowagie.text.pdf.PdfStamper
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

class PdfWriter(val outputStream: OutputStream) {
    constructor(filename: String) : this(FileOutputStream(filename))
    constructor(file: File) : this(FileOutputStream(file))
}

class PdfReader(val reader: com.lowagie.text.pdf.PdfReader) {
    constructor(filename: String) : this(com.lowagie.text.pdf.PdfReader(filename))
    constructor(file: File) : this(file.path)
}

class PdfString(val value: String)

class PdfPage(val document: PdfDocument, val number: Int) {
    /** OpenPDF writes a page out by itself once the next one starts, or the document closes. */
    fun flush(flushResourcesContentStreams: Boolean) {}
}

/** Outline entries with a title and no destination, written when the document closes. */
class PdfOutline {
    internal val kids = ArrayList<Map<String, Any>>()

    fun addOutline(title: String) {
        kids.add(hashMapOf("Title" to title))
    }
}

class PdfDocument private constructor(
    private val document: Document?,
    private val writer: com.lowagie.text.pdf.PdfWriter?,
    private val stamper: PdfStamper?
) {
    var numberOfPages = stamper?.reader?.numberOfPages ?: 0
        private set

    private var outlines: PdfOutline? = null

    constructor(writer: PdfWriter) : this(Document(), writer.outputStream)

    private constructor(document: Document, outputStream: OutputStream) :
            this(document, com.lowagie.text.pdf.PdfWriter.getInstance(document, outputStream), null)

    constructor(reader: PdfReader, writer: PdfWriter) :
            this(null, null, PdfStamper(reader.reader, writer.outputStream))

    fun addNewPage(pageSize: PageSize): PdfPage {
        document!!.setPageSize(pageSize)
        if (document.isOpen) document.newPage() else document.open()
        // A page counts even before anything is drawn on it.
        writer!!.isPageEmpty = false
        numberOfPages++
        return PdfPage(this, numberOfPages)
    }

    fun getPageNumber(page: PdfPage) = page.number

    fun getPage(pageNum: Int) = PdfPage(this, pageNum)

    /**
     * updateOutlines is ignored: unlike iText, outlines already in the file are never read.
     */
    fun getOutlines(updateOutlines: Boolean) = outlines ?: PdfOutline().also { outlines = it }

    /** The page's content, drawn over what a stamped page already holds. */
    internal fun getContent(pageNum: Int): PdfContentByte =
        stamper?.getOverContent(pageNum) ?: writer!!.directContent

    fun close() {
        // Only a stamped file gets outlines; a new document drops them.
        outlines?.let { stamper?.setOutlines(it.kids) }
        document?.close()
        stamper?.close()
    }
}
