// Stand-in for iText's Code 128 barcode over OpenPDF's Barcode128.
package com.itextpdf.barcodes

import com.itextpdf.kernel.colors.Color
import com.itextpdf.kernel.font.PdfFont
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.xobject.PdfFormXObject

class Barcode128(pdfDocument: PdfDocument) {

    private val barcode = com.lowagie.text.pdf.Barcode128()

    fun setBarHeight(barHeight: Float) {
        barcode.barHeight = barHeight
    }

    fun setCode(code: String) {
        barcode.code = code
    }

    fun setFont(font: PdfFont) {
        barcode.font = font.baseFont
    }

    /**
     * Built from the last page's content, unlike iText's page-independent form XObject.
     */
    fun createFormXObject(barColor: Color, textColor: Color, document: PdfDocument) =
        PdfFormXObject(
            barcode.createTemplateWithBarcode(
                document.getContent(document.numberOfPages), barColor.awtColor, textColor.awtColor
            )
        )
}
