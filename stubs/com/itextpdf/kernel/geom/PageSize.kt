// Stand-in for iText 7's PageSize (AGPL, not used here): an OpenPDF rectangle in points.
package com.itextpdf.kernel.geom

import com.lowagie.text.Rectangle

class PageSize(width: Float, height: Float) : Rectangle(width, height) {
    companion object {
        @JvmField
        val A4 = PageSize(595f, 842f)
    }
}
