// Stand-in for iText 7's PdfCanvas (AGPL, not used here) over OpenPDF's PdfContentByte.
package com.itextpdf.kernel.pdf.canvas

import com.itextpdf.kernel.colors.Color
import com.itextpdf.kernel.font.PdfFont
import com.itextpdf.kernel.pdf.PdfPage
import com.itextpdf.kernel.pdf.xobject.PdfFormXObject

class PdfCanvas(page: PdfPage) {

    /**
     * For a new document this draws on the writer's current page whatever the page number, unlike
     * iText, which draws on the given page.
     */
    private val content = page.document.getContent(page.number)

    fun saveState() = content.saveState()

    fun restoreState() = content.restoreState()

    /** OpenPDF keeps nothing for a canvas to release. */
    fun release() {}

    fun setFontAndSize(font: PdfFont, size: Float) = content.setFontAndSize(font.baseFont, size)

    fun beginText() = content.beginText()

    fun endText() = content.endText()

    fun moveText(x: Double, y: Double) = content.moveText(x.toFloat(), y.toFloat())

    fun showText(text: String) = content.showText(text)

    fun moveTo(x: Double, y: Double) = content.moveTo(x.toFloat(), y.toFloat())

    fun lineTo(x: Double, y: Double) = content.lineTo(x.toFloat(), y.toFloat())

    fun setLineWidth(lineWidth: Float) = content.setLineWidth(lineWidth)

    fun setColor(color: Color, fill: Boolean) =
        if (fill) content.setColorFill(color.awtColor) else content.setColorStroke(color.awtColor)

    fun setStrokeColor(color: Color) = content.setColorStroke(color.awtColor)

    fun closePathStroke() = content.closePathStroke()

    fun addXObjectAt(xObject: PdfFormXObject, x: Float, y: Float) = content.addTemplate(xObject.template, x, y)
}
