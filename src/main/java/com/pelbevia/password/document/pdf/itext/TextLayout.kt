/*
 * Breaks a string into lines that fit a maximum width for a given font and size, then draws those
 * lines downward on a PdfCanvas. Wrapping runs once in the constructor and fills lines, which
 * drawLines, totalHeight and the line-offset methods then read. Line offsets are character indices
 * into the source text, because wrapped lines keep every character in its original order.
 */
package com.pelbevia.password.document.pdf.itext

import com.itextpdf.kernel.font.PdfFont
import com.itextpdf.kernel.pdf.canvas.PdfCanvas
import com.pelbevia.password.document.pdf.itext.PdfCanvasExtensions.Companion.drawText
import com.pelbevia.password.document.pdf.itext.PdfFontExtensions.Companion.getFontHeight
import com.pelbevia.password.document.pdf.itext.PdfFontExtensions.Companion.getFontWidth
import kotlin.math.max

class TextLayout( private val textSource: String, private val font: PdfFont, private val fontSize: Float, private val lineSpacing: Float, private val maxWidth: Float ) {
    private val lines = ArrayList<String>()
    private var maxLineWidth = 0f
    init { wrapText() }

    // Splits the text into lines character by character; nothing is laid out
    // if a single character is already wider than maxWidth.
    private fun wrapText() {
        // This local maxWidth holds the widest single character, while this.maxWidth is the width
        // limit.
        var maxWidth = 0f
        val textArray = textSource.toCharArray()
        textArray.forEach {
            val textItem = it.toString()
            val textWidth = font.getFontWidth(textItem, fontSize)
            maxWidth = max(maxWidth, textWidth)
        }
        if(maxWidth > this.maxWidth) return
        var remainingText = textArray.size
        var currentIndex = -1
        lineLoop@ while (true) {
            var lineText = ""
            var lineWidth = 0f
            while (remainingText > 0 && currentIndex < textArray.size - 1) {
                currentIndex++
                val currentChar = textArray[currentIndex].toString()
                lineWidth += font.getFontWidth(currentChar, fontSize)
                // Greedy fill: with a limit of 10 and characters 4 wide, "abcd" becomes "ab" and
                // then "cd".
                if (lineWidth > this.maxWidth) {
                    if(lineText.isNotEmpty()) lines.add(lineText)
                    // The character that did not fit starts the next line
                    currentIndex--
                    continue@lineLoop
                }
                lineText += currentChar
                remainingText--
                maxLineWidth = max(maxLineWidth, lineWidth)
            }
            if (lineText.isNotEmpty()) lines.add(lineText)
            return
        }
    }
    fun drawLines(canvas: PdfCanvas, startX: Double, startY: Double) {
        if (lines.isEmpty()) return
        var currentY = startY
        for (lineText in lines) {
            val textHeight = font.getFontHeight(lineText, fontSize)
            // The first line is lowered by its own height, so startY acts as the top edge; with
            // startY 100, heights of 10 and spacing 2, the baselines are 90, 78 and 66.
            if (currentY == startY) currentY -= textHeight
            canvas.drawText(startX, currentY, lineText)
            currentY -= lineSpacing + textHeight
        }
    }
    val totalHeight: Float get() {
        var totalHeight = 0f
        // Only the line heights are summed; lineSpacing is not included.
        for (s in lines) totalHeight += font.getFontHeight(s, fontSize)
        return totalHeight
    }
    val lineCount: Int get() = lines.size
    fun getLineEnd(line: Int): Int = getLineStart(line + 1)
    fun getLineStart(line: Int): Int {
        if (line == 0) return 0
        // Offsets past the last line return the text length, so getLineEnd of the last line is the
        // end of the text.
        if (line >= lineCount) return textSource.length
        var currentIndex = 0
        for (i in 0 until line) { currentIndex += lines[i].length }
        return currentIndex
    }
}
