/*
 * Font measurement helpers on PdfFont for a given string and font size.
 */
package com.pelbevia.password.document.pdf.itext

import com.itextpdf.kernel.font.PdfFont

class FontMetrics {
    companion object {
        fun PdfFont.getFontHeight( text: String, fontSize: Float ): Float {
            val descent = this.getDescent(text, fontSize)
            val ascent = this.getAscent(text, fontSize)
            // Descent usually lies below the baseline and is negative, so an ascent of 8 and a
            // descent of -2 give a height of 10.
            return (ascent - descent).toFloat()
        }

        fun PdfFont.getFontWidth( text: String, fontSize: Float ): Float {
            return this.getWidth(text, fontSize)
        }
    }
}
