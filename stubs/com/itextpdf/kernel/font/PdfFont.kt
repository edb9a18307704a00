// Stand-in for iText 7's fonts (AGPL, not used here) over OpenPDF's BaseFont.
package com.itextpdf.kernel.font

import com.itextpdf.kernel.pdf.PdfString
import com.lowagie.text.pdf.BaseFont

class PdfFont(val baseFont: BaseFont) {

    fun getWidth(text: String, fontSize: Float): Float = baseFont.getWidthPoint(text, fontSize)

    fun getAscent(text: String, fontSize: Float): Int = baseFont.getAscentPoint(text, fontSize).toInt()

    fun getDescent(text: String, fontSize: Float): Int = baseFont.getDescentPoint(text, fontSize).toInt()

    /** In glyph space: a thousandth of the font size per unit. */
    fun getContentWidth(content: PdfString): Float = baseFont.getWidth(content.value).toFloat()
}

object PdfFontFactory {

    /** A TrueType font program, such as a font asset's bytes. */
    @JvmStatic
    fun createFont(fontProgram: ByteArray, encoding: String, embedded: Boolean) =
        PdfFont(BaseFont.createFont("font.ttf", encoding, embedded, true, fontProgram, null))

    @JvmStatic
    fun createFont(fontProgram: String, encoding: String, embedded: Boolean) =
        PdfFont(BaseFont.createFont(fontProgram, encoding, embedded))
}
