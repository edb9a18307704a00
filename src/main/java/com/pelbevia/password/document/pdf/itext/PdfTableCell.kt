package com.pelbevia.password.document.pdf.itext

import com.itextpdf.kernel.font.PdfFont

data class PdfTableCell(
    var textArrayList: ArrayList<String>
) {
    companion object {
        fun create(): PdfTableCell {
            return PdfTableCell(arrayListOf())
        }
    }

    /**
     * Each string is wrapped on its own and the line counts are added up. An empty list gives 0.
     */
    fun countLines(font: PdfFont, fontSize: Float, lineSpacing: Float, maxWidth: Float): Int {
        return textArrayList.sumOf {
            TextLayout(it, font, fontSize, lineSpacing, maxWidth).lineCount
        }
    }
}
