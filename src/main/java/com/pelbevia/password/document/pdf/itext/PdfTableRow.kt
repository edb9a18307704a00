/*
 * Table row of cells; createRow builds one with cellCount new cells, or none when the count is
 * zero or negative.
 */
package com.pelbevia.password.document.pdf.itext

data class PdfTableRow(var cells: List<PdfTableCell>) {
    companion object {
        fun createRow(cellCount: Int): PdfTableRow {
            val cells = ArrayList<PdfTableCell>()
            repeat(cellCount) { cells.add(PdfTableCell.create()) }
            return PdfTableRow(cells)
        }
    }
}
