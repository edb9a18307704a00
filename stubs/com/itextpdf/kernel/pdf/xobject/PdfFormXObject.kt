// Stand-in for iText 7's form XObject (AGPL, not used here): an OpenPDF template.
package com.itextpdf.kernel.pdf.xobject

import com.lowagie.text.pdf.PdfTemplate

class PdfFormXObject(val template: PdfTemplate) {
    val width get() = template.width

    val height get() = template.height
}
