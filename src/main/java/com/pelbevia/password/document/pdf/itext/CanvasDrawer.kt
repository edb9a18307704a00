/*
 * Extension helpers that draw one horizontal or vertical stroked line, or a piece of text, on an
 * iText PdfCanvas. Each helper wraps its drawing in saveState and restoreState, so the line width,
 * colors and text position it sets do not carry over to later drawing on the same canvas.
 */
package com.pelbevia.password.document.pdf.itext

import com.itextpdf.kernel.colors.Color
import com.itextpdf.kernel.colors.DeviceRgb
import com.itextpdf.kernel.pdf.canvas.PdfCanvas

class CanvasDrawer {
    companion object {
        fun PdfCanvas.drawHorizontalLine( y: Float, x1: Float, x2: Float, lineWidth: Float, color: Color = DeviceRgb.BLACK ) {
            saveState()
            moveTo(x1.toDouble(), y.toDouble())
            setLineWidth(lineWidth)
            setColor(color, true)
            setStrokeColor(color)
            lineTo(x2.toDouble(), y.toDouble())
            // closePathStroke closes the two-point path back to its start and strokes it, so the
            // result is a single segment at the given width and color.
            closePathStroke()
            restoreState()
        }
        fun PdfCanvas.drawText(x: Double, y: Double, text: String) {
            saveState()
            beginText()
            // beginText starts the text position at the origin, so moveText places the text at
            // absolute (x, y).
            moveText(x, y)
            showText(text)
            endText()
            restoreState()
        }
        fun PdfCanvas.drawVerticalLine( x: Float, y1: Float, y2: Float, lineWidth: Float, color: Color = DeviceRgb.BLACK ) {
            saveState()
            moveTo(x.toDouble(), y1.toDouble())
            setLineWidth(lineWidth)
            setColor(color, true)
            setStrokeColor(color)
            lineTo(x.toDouble(), y2.toDouble())
            closePathStroke()
            restoreState()
        }
    }
}
