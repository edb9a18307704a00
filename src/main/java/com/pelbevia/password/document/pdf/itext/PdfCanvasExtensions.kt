/*
 * Draws text and straight horizontal or vertical lines on an iText PdfCanvas through companion
 * extension functions marked @JvmStatic for Java callers. Each function wraps its drawing in
 * saveState and restoreState, so the line width and colours it sets do not carry over to later
 * drawing on the canvas.
 */
package com.pelbevia.password.document.pdf.itext

import com.itextpdf.kernel.colors.Color
import com.itextpdf.kernel.colors.DeviceRgb
import com.itextpdf.kernel.pdf.canvas.PdfCanvas

class PdfCanvasExtensions {

    companion object {

        private const val TAG = "PdfCanvasExtensions"

        @JvmStatic
        fun PdfCanvas.drawText(x: Double, y: Double, text: String) {
            saveState()
            beginText()
            // Positions the text start at (x, y); no font is set here, so the caller must have set
            // one on the canvas before this call.
            moveText(x, y)
            showText(text)
            endText()
            restoreState()
        }

        @JvmStatic
        fun PdfCanvas.drawHorizontalLine(
            posY: Float, startX: Float, stopX: Float, lineWidth: Float,
            color: Color = DeviceRgb.BLACK
        ) {
            saveState()
            moveTo(startX.toDouble(), posY.toDouble())
            setLineWidth(lineWidth)
            // Sets the fill colour, then the stroke colour on the next line, so the stroked line
            // takes the given colour.
            setColor(color, true)
            setStrokeColor(color)
            lineTo(stopX.toDouble(), posY.toDouble())
            closePathStroke()
            restoreState()
        }

        @JvmStatic
        fun PdfCanvas.drawVerticalLine(
            posX: Float, startY: Float, stopY: Float, lineWidth: Float,
            color: Color = DeviceRgb.BLACK
        ) {
            saveState()
            moveTo(posX.toDouble(), startY.toDouble())
            setLineWidth(lineWidth)
            setColor(color, true)
            setStrokeColor(color)
            lineTo(posX.toDouble(), stopY.toDouble())
            closePathStroke()
            restoreState()
        }
    }

}
