// Stand-in for iText 7's layout Document (AGPL, not used here): closing it closes the PDF document.
package com.itextpdf.layout

import com.itextpdf.kernel.pdf.PdfDocument

class Document(private val pdfDocument: PdfDocument) {
    fun close() = pdfDocument.close()
}
