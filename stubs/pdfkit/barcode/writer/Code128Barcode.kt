// Stand-in for a Code 128 barcode writer over OpenPDF's Barcode128.
package pdfkit.barcode.writer

import com.itextpdf.kernel.colors.Color
import com.itextpdf.kernel.font.PdfFont
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.xobject.PdfFormXObject
import com.lowagie.text.pdf.Barcode128

class Code128Barcode(pdfDocument: PdfDocument) {

    private val barcode = Barcode128()

    fun setBarHeight(barHeight: Float) {
        barcode.barHeight = barHeight
    }

    fun setCode(code: String) {
        barcode.code = code
    }

    fun setFont(font: PdfFont) {
        barcode.font = font.baseFont
    }

    fun createBarcodeXObject(barColor: Color, textColor: Color, document: PdfDocument) =
        PdfFormXObject(
            barcode.createTemplateWithBarcode(
                document.getContent(document.numberOfPages), barColor.awtColor, textColor.awtColor
            )
        )
}
