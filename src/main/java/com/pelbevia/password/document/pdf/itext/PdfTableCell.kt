/*
 * Holds one table cell's strings and adds up their wrapped line counts using TextLayout.
 */
package com.pelbevia.password.document.pdf.itext

import com.itextpdf.kernel.font.PdfFont

data class PdfTableCell(
    var texts: ArrayList<String>
) {
    companion object {
        fun create(): PdfTableCell {
            return PdfTableCell(arrayListOf())
        }
    }

    /**
     * Each string is laid out separately with the same settings. Two strings wrapping to 2 and 3
     * lines give 5, and an empty list gives 0.
     */
    fun countLines(font: PdfFont, textSizePx: Float, lineSpacing: Float, widthLimit: Float): Int {
        return texts.sumOf {
            TextLayout(it, font, textSizePx, lineSpacing, widthLimit).lineCount
        }
    }
}
