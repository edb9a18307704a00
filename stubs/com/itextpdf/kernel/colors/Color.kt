// Stand-in for iText 7's kernel colours (AGPL, not used here): the java.awt colour OpenPDF draws with.
package com.itextpdf.kernel.colors

open class Color(val awtColor: java.awt.Color)

class DeviceRgb(red: Int, green: Int, blue: Int) : Color(java.awt.Color(red, green, blue)) {
    companion object {
        @JvmField
        val BLACK: Color = DeviceRgb(0, 0, 0)
    }
}
