/*
 * Measures text with an iText PdfFont: its width at a font size, its height as ascent minus
 * descent, and a wrapped height estimated as line count times one line's height. getContentHeight
 * depends on getLineCount and getFontHeight, so changing either one changes its result.
 */
package com.pelbevia.password.document.pdf.itext

import com.itextpdf.kernel.font.PdfFont
import com.itextpdf.kernel.pdf.PdfString
import kotlin.math.ceil

class PdfFontExtensions {

    companion object {

        private const val TAG = "PdfFontExtensions"

        @JvmStatic
        fun PdfFont.getContentWidth(
            text: String
        ): Float {
            return getContentWidth(PdfString(text))
        }

        @JvmStatic
        fun PdfFont.getFontWidth(text: String, fontSize: Float): Float {
            return getWidth(text, fontSize)
        }

        @JvmStatic
        fun PdfFont.getFontHeight(text: String, fontSize: Float): Float {
            val descender = getDescent(text, fontSize)
            val ascender = getAscent(text, fontSize)
            // Descent is usually negative, so subtracting it adds its size to the ascent; for
            // example, an ascent of 8 and a descent of -2 give 10.
            return (ascender - descender).toFloat()
        }

        @JvmStatic
        fun PdfFont.getContentHeight(text: String, fontSize: Float, limitWidth: Float): Float {
            val lineNum = getLineCount(text, fontSize, limitWidth)
            val fontHeight = getFontHeight(text, fontSize)
            // This is an estimate that splits the text by width alone, not at word breaks.
            return lineNum * fontHeight
        }

        @JvmStatic
        fun PdfFont.getLineCount(text: String, fontSize: Float, limitWidth: Float): Int {
            val wordWidth = getFontWidth(text, fontSize)
            // A text that fits the limit takes one line.
            if (limitWidth >= wordWidth) {
                return 1
            }
            // For example, a limit of 100 and a text width of 230 gives ceil(2.3) = 3.
            return ceil(wordWidth / limitWidth).toInt()
        }
    }
}
