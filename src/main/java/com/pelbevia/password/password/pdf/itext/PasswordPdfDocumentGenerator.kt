/*
 * Renders a list of passwords into an A4 PDF as a table with one column per selected detail field,
 * followed by a total-count summary, then reopens the written file to stamp page footers and add
 * an outline entry. preparePdfRenderModel fills the field and password lists, preparePdfPaper sets
 * scale, margins and line spacing, and onGenerating reads both while drawing page by page. Drawing
 * position lives in pdfPaper: its offset is the distance already used from the top of the current
 * page, and canvas y values are scaledHeight minus that offset because PDF coordinates start at
 * the bottom. drawTable and drawSummary each draw what fits and return the rows or row remainders
 * left over, which onGenerating draws again on a fresh page until nothing is returned.
 * onGenerating also records pageFooterData and outlineData, which onPostGenerateWork consumes once
 * the file exists on disk.
 */
package com.pelbevia.password.password.pdf.itext

import android.annotation.SuppressLint
import android.graphics.RectF
import android.util.Log
import com.itextpdf.barcodes.Barcode128
import com.itextpdf.kernel.colors.DeviceRgb
import com.itextpdf.kernel.font.PdfFont
import com.itextpdf.kernel.geom.PageSize
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfPage
import com.itextpdf.kernel.pdf.PdfReader
import com.itextpdf.kernel.pdf.PdfWriter
import com.itextpdf.kernel.pdf.canvas.PdfCanvas
import com.pelbevia.password.App
import com.pelbevia.password.R
import com.pelbevia.password.data.Password
import com.pelbevia.password.document.pdf.PdfOutlineManager
import com.pelbevia.password.document.pdf.itext.PdfCanvasExtensions.Companion.drawHorizontalLine
import com.pelbevia.password.document.pdf.itext.PdfCanvasExtensions.Companion.drawText
import com.pelbevia.password.document.pdf.itext.PdfCanvasExtensions.Companion.drawVerticalLine
import com.pelbevia.password.document.pdf.itext.PdfFontExtensions.Companion.getFontHeight
import com.pelbevia.password.document.pdf.itext.PdfFontExtensions.Companion.getFontWidth
import com.pelbevia.password.document.pdf.itext.PdfDocumentGenerator
import com.pelbevia.password.document.pdf.itext.PdfTableCell
import com.pelbevia.password.document.pdf.itext.PdfTableRow
import com.pelbevia.password.document.pdf.itext.TextLayout
import com.pelbevia.password.password.data.PasswordDetailField
import com.pelbevia.password.password.pdf.data.PasswordPdfRenderData
import java.io.Closeable
import java.io.File
import kotlin.math.max
import kotlin.math.min

/**
 * Keeps the state of one document in mutable fields between the generator hooks, so each hook
 * reads what an earlier hook stored, and the prepare hooks overwrite it for the next document.
 */
class PasswordPdfDocumentGenerator : PdfDocumentGenerator<PasswordPdfRenderData>() {

    companion object {
        private const val TAG = "PasswordPdfDocumentGenerator"

        /**
         * Passed through pdfPaper.scaleBy each time tablePaddingPx or tableLineWidthPx is read, so
         * they follow the scale set in preparePdfPaper.
         */
        private const val TABLE_PADDING_MM = 1.5f
        private const val TABLE_LINE_WIDTH_MM = 0.1f

        private const val BARCODE_HEIGHT_MM = 10f
        /**
         * Font sizes go straight to setFontAndSize and to the font measuring helpers without
         * scaling.
         */
        private const val BARCODE_FONT_SIZE = 12f
        private const val TITLE_FONT_SIZE = 21f
        private const val CONTENT_FONT_SIZE = 12f
        /**
         * Copied into pdfPaper.lineSpacing by preparePdfPaper; the table adds it to its line
         * height and the summary adds it after each row.
         */
        private const val LINE_SPACING_PX = 3.5f
        private const val FOOTER_FONT_SIZE = 10f

        /**
         * Getters rather than stored values, so each read fetches the label from the app's
         * resources at that moment and follows the current locale.
         */
        private val PASSWORD_TABLE_TITLE get() = App.instance.getString(R.string.title)
        private val PASSWORD_TABLE_ACCOUNT get() = App.instance.getString(R.string.account)
        private val PASSWORD_TABLE_PASSWORD get() = App.instance.getString(R.string.password)
        private val PASSWORD_TABLE_TAG get() = App.instance.getString(R.string.tag)
        private val PASSWORD_TABLE_WEBSITE get() = App.instance.getString(R.string.website)
        private val PASSWORD_TABLE_NOTES get() = App.instance.getString(R.string.notes)

        /**
         * Label of the single summary row, followed by a colon; its value cell holds the number of
         * passwords.
         */
        private val SUMMARY_KEY_TOTAL_PASSWORD_COUNT
            get() =
                "${App.instance.getString(R.string.password_pdf_summary_total)}:"


        /**
         * Builds a full layout only to read lineCount; callers use it after cutting a text to
         * learn how many lines the drawn part took.
         */
        private fun getSplitTextCountInWidthLimit(
            text: String,
            font: PdfFont,
            textSizePx: Float,
            lineSpacing: Float,
            widthLimit: Float
        ): Int {
            return getSplitTextLayout(text, font, textSizePx, lineSpacing, widthLimit).lineCount
        }

        /**
         * Wraps text to widthLimit; callers read lineCount to test whether a text fits and
         * getLineEnd to find the character index at which to cut it.
         */
        private fun getSplitTextLayout(
            text: String,
            font: PdfFont,
            textSizePx: Float,
            lineSpacing: Float,
            widthLimit: Float
        ): TextLayout {
            return TextLayout(text, font, textSizePx, lineSpacing, widthLimit)
        }

    }


    /**
     * Current page geometry and cursor; offset grows downward as content is drawn and is set back
     * to the top margin on each new page.
     */
    private val pdfPaper = createA4()

    /**
     * Refilled by preparePdfRenderModel; supplies one table row per entry, the file name, and the
     * first entry recorded for footers and the outline.
     */
    private val passwordMutableList = mutableListOf<Password>()
    /**
     * Selected columns; its size is tableColumnCount, which sets the column width and how many
     * vertical rules are drawn.
     */
    private val passwordDetailFields = mutableListOf<PasswordDetailField>()

    override fun getPdfFileName(): String =
            Password.getDocumentFileName(passwordMutableList)

    /**
     * Every page is PageSize.A4, the same width preparePdfPaper uses for its scale factor.
     */
    private fun createPdfPage(pdfDocument: PdfDocument): PdfPage {
        return pdfDocument.addNewPage(PageSize.A4)
    }

    /**
     * Places a Code 128 barcode of the password title at the top right, its right edge one left
     * margin from the page edge and its top half a top margin down, and returns its bottom y; it
     * returns 0 when the password has no tags or when building or drawing the barcode throws.
     */
    private fun drawBarcode(
        canvas: PdfCanvas,
        pdfDocument: PdfDocument,
        password: Password
    ): Float {
        if (password.tags.isEmpty()) return 0f
        try {

            val font = getPingFangRegularFont()
            canvas.setFontAndSize(font, BARCODE_FONT_SIZE)

            val barcode = Barcode128(pdfDocument)
            barcode.setBarHeight(pdfPaper.scaleBy(BARCODE_HEIGHT_MM))
            barcode.setCode(password.title)
            barcode.setFont(font)
            val barcodeXObject = barcode.createFormXObject(
                DeviceRgb.BLACK,
                DeviceRgb.BLACK, pdfDocument
            )

            val barcodeWidth = barcodeXObject.width
            val barcodeHeight = barcodeXObject.height

            val x = pdfPaper.scaledWidth - pdfPaper.scaledLeftMargin - barcodeWidth
            val y = pdfPaper.scaledHeight - barcodeHeight - pdfPaper.scaledTopMargin / 2

            canvas.addXObjectAt(barcodeXObject, x, y)
            return y
        } catch (ignore: Exception) {
        }
        return 0f
    }

    /**
     * Pairs a password with the page number its outline bookmark points to.
     */
    private data class OutlineData(
        val password: Password,
        val pageNum: Int
    )

    /**
     * Filled during onGenerating and read by onPostGenerateWork; cleared at the start of each
     * onGenerating.
     */
    private val outlineData = ArrayList<OutlineData>()

    /**
     * Keyed by iText's 1-based page number; drawFooter stamps a footer only on pages with an
     * entry, and every page created in onGenerating gets one.
     */
    private val pageFooterData = HashMap<Int, Password>()

    @SuppressLint("LongLogTag")
    override fun onGenerating(
        pdfDocument: PdfDocument,
        pdfRenderModel: PasswordPdfRenderData
    ) {
        /**
         * Drops outline entries from a previous document before recording this one.
         */
        outlineData.clear()

        try {
            var pdfPage = createPdfPage(pdfDocument)

            // getOrElse keeps an empty password list from throwing; the page then gets
            // Password.empty() as its entry.
            pageFooterData[pdfDocument.getPageNumber(pdfPage)] =
                passwordMutableList.getOrElse(0) { Password.empty() }

            var canvas = getPdfPageCanvas(pdfPage)

            // Paired with restoreState just before each page flush.
            canvas.saveState()


            // The only outline entry recorded: the first password pointing at the first page.
            outlineData.add(
                OutlineData(
                    passwordMutableList.getOrElse(0) {
                        Password.empty()
                    },
                    pdfDocument.getPageNumber(pdfPage)
                )
            )
            // drawTitle returns the title's baseline y measured from the bottom; subtracting it
            // from scaledHeight turns it into a distance from the top, so from offset 0 the cursor
            // moves to the top margin plus the title height. For example scaledHeight 842 and a
            // returned y of 800 add 42.
            val titleHeight = drawTitle(canvas)
            pdfPaper.offset += pdfPaper.scaledHeight - titleHeight

            // Fixed gap between the title and the table's top rule.
            pdfPaper.offset += pdfPaper.scaleBy(5f)

            // Top rule of the table; drawTable itself draws rules only beneath the rows it
            // completes.
            drawTableHorizontalLine(canvas)

            // Header row first, then one row per password, duplicates included.
            var rows = ArrayList<PdfTableRow>()
            val titles = mutableListOf<PdfTableCell>()
            // Header cells and data cells are added under the same checks in the same sequence, so
            // column i of every row holds the same field; column order comes from this sequence of
            // checks, not from the order of passwordDetailFields.
            if (passwordDetailFields.contains(PasswordDetailField.TITLE)) {
                titles.add(PdfTableCell(arrayListOf(PASSWORD_TABLE_TITLE)))
            }
            if (passwordDetailFields.contains(PasswordDetailField.ACCOUNT)) {
                titles.add(PdfTableCell(arrayListOf(PASSWORD_TABLE_ACCOUNT)))
            }
            if (passwordDetailFields.contains(PasswordDetailField.PASSWORD)) {
                titles.add(
                    PdfTableCell(
                        arrayListOf(PASSWORD_TABLE_PASSWORD)
                    )
                )
            }
            if (passwordDetailFields.contains(PasswordDetailField.TAGS)) {
                titles.add(PdfTableCell(arrayListOf(PASSWORD_TABLE_TAG)))
            }
            if (passwordDetailFields.contains(PasswordDetailField.WEBSITE)) {
                titles.add(PdfTableCell(arrayListOf(PASSWORD_TABLE_WEBSITE)))
            }
            if (passwordDetailFields.contains(PasswordDetailField.NOTES)) {
                titles.add(PdfTableCell(arrayListOf(PASSWORD_TABLE_NOTES)))
            }
            rows.add(PdfTableRow(cells = titles))
            for (password in passwordMutableList) {
                val cells = mutableListOf<PdfTableCell>()

                if (passwordDetailFields.contains(PasswordDetailField.TITLE)) {
                    cells.add(PdfTableCell(arrayListOf(password.title)))
                }
                if (passwordDetailFields.contains(PasswordDetailField.ACCOUNT)) {
                    cells.add(PdfTableCell(arrayListOf(password.account)))
                }
                if (passwordDetailFields.contains(PasswordDetailField.PASSWORD)) {
                    cells.add(
                        PdfTableCell(
                            arrayListOf(
                                password.password
                            )
                        )
                    )
                }
                // Tag titles joined with joinToString's default comma-and-space separator into a
                // single cell text.
                if (passwordDetailFields.contains(PasswordDetailField.TAGS)) {
                    cells.add(
                        PdfTableCell(
                            arrayListOf(
                                password.tags.joinToString(
                                    transform = { it.title }
                                )
                            )
                        )
                    )
                }
                if (passwordDetailFields.contains(PasswordDetailField.WEBSITE)) {
                    cells.add(PdfTableCell(arrayListOf(password.website)))
                }
                if (passwordDetailFields.contains(PasswordDetailField.NOTES)) {
                    cells.add(PdfTableCell(arrayListOf(password.notes)))
                }

                rows.add(PdfTableRow(cells = cells))
            }
            // drawTable returns what did not fit; an empty result ends the loop, otherwise the
            // page is closed out, a new one starts with the cursor at the top margin, and the
            // leftovers are drawn there.
            do {
                rows = drawTable(canvas, rows)
                if (rows.isEmpty()) break
                // Order matters: restoreState matches the saveState made for this page, the canvas
                // is released, and flush(true) writes the page and its resource streams, after
                // which the page can no longer be drawn on.
                canvas.restoreState()
                canvas.release()
                pdfPage.flush(true)
                pdfPage = createPdfPage(pdfDocument)

                pageFooterData[pdfDocument.getPageNumber(pdfPage)] =
                    passwordMutableList.getOrElse(0) { Password.empty() }

                canvas = getPdfPageCanvas(pdfPage)
                canvas.saveState()
                // Continuation pages have no title, so drawing resumes right at the top margin.
                pdfPaper.offset = pdfPaper.scaledTopMargin
                pdfPaper.pageIndex++
            } while (true)


            // Starts empty so the first call receives the single total-count row; later passes
            // pass back whatever drawSummary left over. The summary continues on the last table
            // page, below the table.
            var summary = ArrayList<SummaryTableRow>()
            do {
                summary = drawSummary(
                    canvas,
                    if (summary.isEmpty()) {
                        arrayListOf(
                            SummaryTableRow(
                                PdfTableCell(arrayListOf(SUMMARY_KEY_TOTAL_PASSWORD_COUNT)),
                                PdfTableCell(arrayListOf(passwordMutableList.size.toString()))
                            )
                        )
                    } else summary
                )
                if (summary.isEmpty()) break
                canvas.restoreState()
                canvas.release()
                pdfPage.flush(true)
                pdfPage = createPdfPage(pdfDocument)

                pageFooterData[pdfDocument.getPageNumber(pdfPage)] =
                    passwordMutableList.getOrElse(0) { Password.empty() }

                canvas = getPdfPageCanvas(pdfPage)
                canvas.saveState()
                pdfPaper.offset = pdfPaper.scaledTopMargin
                pdfPaper.pageIndex++
            } while (true)


            // Closes out the last page, whether it was reached through the table or the summary
            // loop.
            canvas.restoreState()
            canvas.release()
            pdfPage.flush(true)
        } catch (e: Exception) {
            // Logged and rethrown, so the caller sees the drawing failure.
            Log.e(TAG, "onGenerating: has a exception when drawing pdf, $e")
            e.printStackTrace()
            throw e
        }
    }

    @SuppressLint("LongLogTag")
    override fun onPostGenerateWork(
        pdfRenderModel: PasswordPdfRenderData,
        pdfFilePath: String
    ) {
        // Both passes below write into this sibling file and then copy it over the original.
        val pdfFileTemp = "$pdfFilePath.tmp"
        File(pdfFilePath).also { pdfFile ->
            File(pdfFileTemp).also { tempPdfFile ->
                try {
                    // Stamping mode: pages of the saved file are read and a changed copy is
                    // written to the temp file.
                    val pdfDocument = PdfDocument(
                        PdfReader(pdfFile),
                        PdfWriter(tempPdfFile)
                    )
                    // The Closeable wrapper lets use close the document even when drawFooter
                    // throws; closing finishes writing the temp file, so the copy must come after
                    // it.
                    Closeable {
                        pdfDocument.close()
                    }.use {
                        drawFooter(pdfDocument, pageFooterData)
                    }
                    tempPdfFile.copyTo(pdfFile, true)
                } catch (e: Exception) {
                    Log.e(
                        TAG,
                        "onGenerating: has a exception when drawing footer, $e"
                    )
                    e.printStackTrace()
                }
                try {
                    // Given the original path and the temp path; each recorded entry becomes an
                    // outline titled with the password's documentFileName, or an empty title when
                    // that is null.
                    val copier = PdfOutlineManager(pdfFilePath, pdfFileTemp)
                    outlineData.forEach {
                        copier.addOutline(it.password.documentFileName.orEmpty(), it.pageNum)
                    }
                    copier.close()
                    // Deletion is retried, with a garbage collection requested between tries, and
                    // the temp copy is moved over only once the original is gone.
                    while (!pdfFile.delete()) System.gc()
                    tempPdfFile.copyTo(pdfFile, true)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Runs after both passes whether or not either threw an Exception, so the temp
                // file does not remain beside the output.
                tempPdfFile.delete()
            }
        }
    }

    override fun preparePdfPaper(pdfRenderModel: PasswordPdfRenderData) {
        // Scale factor is the PageSize.A4 width (595 points) divided by pdfPaper's own width.
        pdfPaper.setScale(PageSize.A4.width / pdfPaper.width)

        // Resets the cursor and page counter for each document; all four margins get the same
        // value, which keeps the table's left and right edges symmetric.
        pdfPaper.offset = 0f
        pdfPaper.pageIndex = 1
        pdfPaper.setTopMargin(10f)
        pdfPaper.setLeftMargin(10f)
        pdfPaper.setBottomMargin(10f)
        pdfPaper.setRightMargin(10f)

        pdfPaper.lineSpacing = LINE_SPACING_PX
    }

    override fun preparePdfRenderModel(pdfRenderModel: PasswordPdfRenderData) {
        // ALL is expanded to every other enum value; otherwise the selection is copied. Either way
        // the result is sorted on a copy with PasswordDetailField.sort and copied back.
        if (pdfRenderModel.selectedPasswordDetailFields.contains(PasswordDetailField.ALL)) {
            passwordDetailFields.clear()
            passwordDetailFields.addAll(PasswordDetailField.values().asSequence().filter {
                it != PasswordDetailField.ALL
            }.asIterable())
        } else {
            passwordDetailFields.clear()
            passwordDetailFields.addAll(pdfRenderModel.selectedPasswordDetailFields)
        }

        val passwordDetailFieldsSorted = ArrayList(passwordDetailFields)
        PasswordDetailField.sort(passwordDetailFieldsSorted)
        passwordDetailFields.clear()
        passwordDetailFields.addAll(passwordDetailFieldsSorted)

        passwordMutableList.clear()
        // Copies the passwords so later changes to the render model's list do not alter the rows.
        passwordMutableList.addAll(pdfRenderModel.passwords.toMutableList())
    }

    /**
     * Runs on the reopened document in onPostGenerateWork, so numberOfPages is the final count and
     * each footer can show page x of y; indices are 1-based like the keys stored with
     * getPageNumber.
     */
    private fun drawFooter(
        pdfDocument: PdfDocument,
        pageFooterData: HashMap<Int, Password>
    ) {
        val numberOfPages = pdfDocument.numberOfPages
        for (index in 1..numberOfPages) {
            val pdfPage = pdfDocument.getPage(index)
            val canvas = getPdfPageCanvas(pdfPage)
            pageFooterData[index]?.let {
                drawFooterOfPage(canvas, index, numberOfPages)
            }
            // Each page is flushed as soon as its footer is drawn.
            pdfPage.flush(true)
        }
    }

    /**
     * Right-aligns the page label one left margin from the page's right edge and centres it
     * vertically in the bottom margin: with a bottom margin of 28 and text height 10, y = (28 -
     * 10) / 2 = 9; a label taller than the margin clamps to y = 0.
     */
    private fun drawFooterOfPage(
        canvas: PdfCanvas,
        index: Int,
        pages: Int
    ) {
        val font = getPingFangRegularFont(useCache = false)
        canvas.setFontAndSize(font, FOOTER_FONT_SIZE)

        // Formats the page_x_y resource with this page's index and the total page count.
        val string = App.instance.getString(R.string.page_x_y, index, pages)

        val fontWidth = font.getFontWidth(string, FOOTER_FONT_SIZE)
        val fontHeight = font.getFontHeight(string, FOOTER_FONT_SIZE)

        val x = pdfPaper.scaledWidth - pdfPaper.scaledLeftMargin - fontWidth
        val y = max(pdfPaper.scaledBottomMargin - fontHeight, 0f) / 2

        canvas.drawText(x.toDouble(), y.toDouble(), string)

        canvas.release()
    }

    /**
     * A label cell and a value cell drawn side by side in the last two sixths of the content
     * width.
     */
    data class SummaryTableRow(
        var keyCell: PdfTableCell,
        var valueCell: PdfTableCell
    )

    /**
     * Draws each key/value row, advancing offset row by row, and returns an empty list when every
     * row fits, or, at the first row taller than the space left, that row's undrawn text followed
     * by every later row.
     */
    private fun drawSummary(
        canvas: PdfCanvas,
        rows: ArrayList<SummaryTableRow>
    ): ArrayList<SummaryTableRow> {
        val tablePadding = tablePaddingPx
        /**
         * Width is a sixth of the content width whatever the table's column count; columns 4 and 5
         * of that split are the last two.
         */
        val cellWidth = pdfPaper.scaledContentWidth / 6
        val font = getPingFangRegularFont()
        canvas.setFontAndSize(font, CONTENT_FONT_SIZE)

        /**
         * Gap before the summary block, also applied at the top of a continuation page.
         */
        pdfPaper.offset += pdfPaper.scaleBy(5f)

        val leavedRows = ArrayList<SummaryTableRow>()

        // Tallest text line drawn so far, shared by all rows
        var lineContentHeightPx = 0f

        for (row in rows) {
            // A line height of 0 leaves the line count unbounded unless the page has no room left
            val canRenderLineCountOfPage =
                getCanRenderTableCellContentLineCountOnLeaveHeightPxOfPage(pdfPaper.offset, 0f)

            // With a line height of 0 the division yields positive infinity, which Kotlin converts
            // to Int.MAX_VALUE; a negative result becomes Int.MIN_VALUE and NaN becomes 0, both
            // clamped to 0.
            val tableKeyCell = row.keyCell
            val keyCellLineCount = tableKeyCell.countLines(
                font = font,
                textSizePx = CONTENT_FONT_SIZE,
                lineSpacing = pdfPaper.lineSpacing,
                widthLimit = cellWidth - 2 * tablePadding
            )

            val tableValueCell = row.valueCell
            val valueCellLineCount = tableValueCell.countLines(
                font = font,
                textSizePx = CONTENT_FONT_SIZE,
                lineSpacing = pdfPaper.lineSpacing,
                widthLimit = cellWidth - 2 * tablePadding
            )

            // Collects text that does not fit on this page; it is returned only when the row
            // overflows.
            val leavedRow = SummaryTableRow(
                PdfTableCell(arrayListOf()),
                PdfTableCell(arrayListOf())
            )

            // Lines this row takes on the page: e.g. a 1-line key and a 3-line value with room
            // left give 3.
            val canUseCellRowCount =
                min(max(keyCellLineCount, valueCellLineCount), canRenderLineCountOfPage)

            // Cumulative lines taken by the key texts so far; lineStartNumber is where the current
            // text begins.
            var renderedKeyLineNumber = 0
            for (text in tableKeyCell.texts) {
                val textLayout =
                    getSplitTextLayout(text, font, CONTENT_FONT_SIZE, pdfPaper.lineSpacing, cellWidth - 2 * tablePadding)

                val lineStartNumber = renderedKeyLineNumber
                renderedKeyLineNumber = lineStartNumber + textLayout.lineCount

                if (renderedKeyLineNumber <= canRenderLineCountOfPage) {
                    val textHeightPx = font.getFontHeight(text, CONTENT_FONT_SIZE)
                    lineContentHeightPx = max(lineContentHeightPx, textHeightPx)
                    // A key shorter than the row is centred: with canUseCellRowCount 3, one key
                    // line and a text height of 12 it moves down (36 - 12) / 2 = 12 plus the
                    // padding.
                    if (keyCellLineCount < canUseCellRowCount) {
                        drawTableColumn(
                            canvas,
                            4,
                            text,
                            pdfPaper.scaledHeight - (pdfPaper.offset + (canUseCellRowCount * textHeightPx - keyCellLineCount * textHeightPx) / 2f + tablePadding + lineStartNumber * textHeightPx),
                            cellWidth
                        )
                    } else {
                        drawTableColumn(
                            canvas,
                            4,
                            text,
                            pdfPaper.scaledHeight - (pdfPaper.offset + lineStartNumber * textHeightPx),
                            cellWidth
                        )
                    }
                    continue
                }

                val canRenderLineCount =
                    textLayout.lineCount - (renderedKeyLineNumber - canRenderLineCountOfPage)

                var lineEnd = textLayout.getLineEnd(canRenderLineCount)

                // When no line fits, the whole text is carried over and nothing is drawn.
                if (canRenderLineCount == 0) {
                    lineEnd = 0
                }
                val canRenderText = text.substring(0, lineEnd)

                // The undrawn tail of the cut text becomes the leftover key text.
                leavedRow.keyCell.texts.add(text.substring(lineEnd, text.length))
                leavedRow.keyCell.texts.addAll(
                    leavedRow.keyCell.texts.subList(
                        leavedRow.keyCell.texts.indexOf(text) + 1,
                        leavedRow.keyCell.texts.size
                    )
                )

                val textHeightPx = font.getFontHeight(canRenderText, CONTENT_FONT_SIZE)
                lineContentHeightPx = max(lineContentHeightPx, textHeightPx)
                drawTableColumn(
                    canvas,
                    4,
                    canRenderText,
                    pdfPaper.scaledHeight - (pdfPaper.offset + lineStartNumber * textHeightPx),
                    cellWidth
                )
                // The running count becomes the lines actually drawn, and the loop stops because
                // nothing after a cut text fits.
                renderedKeyLineNumber = lineStartNumber +
                        getSplitTextCountInWidthLimit(
                            canRenderText,
                            font,
                            CONTENT_FONT_SIZE,
                            pdfPaper.lineSpacing,
                            cellWidth - 2 * tablePadding
                        )
                break
            }
            if (renderedKeyLineNumber < 0) renderedKeyLineNumber = 0


            // Same scheme for the value column, except the running count advances only after a
            // text has been drawn in full.
            var renderedValueLineNumber = 0
            for (text in tableValueCell.texts) {

                val textLayout =
                    getSplitTextLayout(text, font, CONTENT_FONT_SIZE, pdfPaper.lineSpacing, cellWidth - 2 * tablePadding)

                val renderedLineNumber = renderedValueLineNumber + textLayout.lineCount

                if (renderedLineNumber <= canRenderLineCountOfPage) {
                    val textHeightPx = font.getFontHeight(text, CONTENT_FONT_SIZE)
                    lineContentHeightPx = max(lineContentHeightPx, textHeightPx)
                    val offsetTop = if (valueCellLineCount < canUseCellRowCount) {
                        pdfPaper.scaledHeight - (pdfPaper.offset + (canUseCellRowCount * textHeightPx - valueCellLineCount * textHeightPx) / 2f + tablePadding + renderedValueLineNumber * textHeightPx)
                    } else {
                        pdfPaper.scaledHeight - (pdfPaper.offset + renderedValueLineNumber * textHeightPx)
                    }
                    drawTableColumn(
                        canvas,
                        5,
                        text,
                        offsetTop,
                        cellWidth
                    )
                    renderedValueLineNumber = renderedLineNumber
                    continue
                }

                val canRenderLineCount =
                    textLayout.lineCount - (renderedLineNumber - canRenderLineCountOfPage)

                var lineEnd = textLayout.getLineEnd(canRenderLineCount)

                if (canRenderLineCount == 0) {
                    lineEnd = 0
                }
                val canRenderText = text.substring(0, lineEnd)

                leavedRow.valueCell.texts.add(text.substring(lineEnd, text.length))
                leavedRow.valueCell.texts.addAll(
                    leavedRow.valueCell.texts.subList(
                        leavedRow.valueCell.texts.indexOf(text) + 1,
                        leavedRow.valueCell.texts.size
                    )
                )

                val textHeightPx = font.getFontHeight(canRenderText, CONTENT_FONT_SIZE)
                lineContentHeightPx = max(lineContentHeightPx, textHeightPx)
                drawTableColumn(
                    canvas,
                    5,
                    canRenderText,
                    pdfPaper.scaledHeight - (pdfPaper.offset + renderedValueLineNumber * textHeightPx),
                    cellWidth
                )
                renderedValueLineNumber =
                    getSplitTextCountInWidthLimit(
                        canRenderText,
                        font,
                        CONTENT_FONT_SIZE,
                        pdfPaper.lineSpacing,
                        cellWidth - 2 * tablePadding
                    ) + renderedValueLineNumber
                break
            }
            // The row advances by the larger of the key and value line counts.
            if (renderedValueLineNumber < renderedKeyLineNumber) renderedValueLineNumber = renderedKeyLineNumber


            // Each line advances by the tallest text height seen so far in this call, then the
            // line spacing separates rows.
            pdfPaper.offset += renderedValueLineNumber * lineContentHeightPx
            pdfPaper.offset += pdfPaper.lineSpacing

            // Only a row taller than the space left ends the call early; its leftovers are
            // followed by all later rows.
            if (max(keyCellLineCount, valueCellLineCount) > canRenderLineCountOfPage) {
                leavedRows.add(leavedRow)
                leavedRows.addAll(
                    rows.subList(
                        rows.indexOf(row) + 1,
                        rows.size
                    )
                )
                return leavedRows
            }
        }

        /**
         * Empty when every row fit, which ends the loop in onGenerating.
         */
        return leavedRows
    }

    /**
     * Draws rows across tableColumnCount equal columns, adding a rule under each completed row,
     * and returns an empty list when all rows fit, or the leftover of the first row that overflows
     * followed by every later row; vertical rules are drawn once at the end for the block drawn on
     * this page.
     */
    private fun drawTable(
        canvas: PdfCanvas,
        rows: ArrayList<PdfTableRow>
    ): ArrayList<PdfTableRow> {
        val tablePadding = tablePaddingPx
        val baseCellWidth = tableBaseColumnWidth
        val columnCount = tableColumnCount
        val leavedRows = ArrayList<PdfTableRow>()

        val font = getPingFangRegularFont()

        // One line height for the whole call: the tallest font height among all texts of all rows
        // plus the line spacing, used for every row's height and centring.
        var maxTextHeightPx = 0f
        rows.forEach { row ->
            row.cells.forEach { cell ->
                cell.texts.forEach { text ->
                    val fontHeight = font.getFontHeight(text, CONTENT_FONT_SIZE)
                    maxTextHeightPx = max(maxTextHeightPx, fontHeight)
                }
            }

        }
        maxTextHeightPx += pdfPaper.lineSpacing
        canvas.setFontAndSize(font, CONTENT_FONT_SIZE)

        // Line count of a cell when wrapped to the column width less padding on both sides.
        fun countCellLines(pdfTableCell: PdfTableCell): Int {
            return pdfTableCell.countLines(
                font,
                CONTENT_FONT_SIZE,
                pdfPaper.lineSpacing,
                baseCellWidth - 2 * tablePadding
            )
        }

        // Top and bottom are page offsets; they bound the vertical rules drawn after the loop.
        val tableBorder = RectF()
        tableBorder.top = pdfPaper.offset
        tableBorder.left = pdfPaper.scaledRightMargin
        tableBorder.right = pdfPaper.scaledWidth - pdfPaper.scaledLeftMargin

        for (row in rows) {
            // Recomputed per row because offset grows as rows are drawn.
            // Lines available on this page for this row. A text with more lines than this is
            // split.
            val canRenderCellLineCount =
                getCanRenderTableCellContentLineCountOnLeaveHeightPxOfPage(pdfPaper.offset, maxTextHeightPx)

            // maxCellLineCount is the tallest cell; canUseCellRowCount caps it at the page limit,
            // e.g. cells of 1, 4 and 2 lines with 3 lines left give 4 and 3.
            var maxCellLineCount = 0
            var canUseCellRowCount = 0
            for (cell in row.cells) {
                maxCellLineCount = max(maxCellLineCount, countCellLines(cell))
                canUseCellRowCount = min(maxCellLineCount, canRenderCellLineCount)
            }
            // One cell per column, so carried-over text keeps its column index on the next page.
            val leavedRow = PdfTableRow.createRow(columnCount)
            var renderedLineNumber = 0
            var renderedMaxLineNumber = 0
            var needCreateNewCanvas = false
            row.cells.forEachIndexed { cellIndex, cell ->
                val cellLineCount = countCellLines(cell)

                cont@ for ((textIndex, text) in cell.texts.withIndex()) {
                    // Remembers the largest line count among texts already handled in this row.
                    if (renderedLineNumber >= renderedMaxLineNumber) {
                        renderedMaxLineNumber = renderedLineNumber
                    }

                    val textLayout =
                        getSplitTextLayout(text, font, CONTENT_FONT_SIZE, pdfPaper.lineSpacing, baseCellWidth - 2 * tablePadding)

                    // Each text is measured and drawn from the top of its cell
                    renderedLineNumber = textLayout.lineCount

                    // A text taller than the lines left has its first canRenderCellLineCount lines
                    // drawn at the top of the cell, while its remainder and the cell's later texts
                    // move to leavedRow. E.g. 7 lines with 4 fitting draws up to getLineEnd(4).
                    if (renderedLineNumber > canRenderCellLineCount) {
                        val canRenderLineCount =
                            textLayout.lineCount - (renderedLineNumber - canRenderCellLineCount)

                        var lineEnd = textLayout.getLineEnd(canRenderLineCount)

                        if (canRenderLineCount == 0) {
                            lineEnd = 0
                        }

                        val canRenderText = text.substring(0, lineEnd)

                        leavedRow.cells[cellIndex].texts.add(text.substring(lineEnd, text.length))
                        leavedRow.cells[cellIndex].texts.addAll(
                            cell.texts.subList(
                                textIndex + 1,
                                cell.texts.size
                            )
                        )
                        drawTableColumn(
                            canvas,
                            cellIndex,
                            canRenderText,
                            pdfPaper.scaledHeight - (pdfPaper.offset + tablePadding)
                        )
                        // Marks the row as continued so it is returned with the leftovers.
                        needCreateNewCanvas = true

                        renderedLineNumber = getSplitTextCountInWidthLimit(
                            canRenderText,
                            font,
                            CONTENT_FONT_SIZE,
                            pdfPaper.lineSpacing,
                            baseCellWidth * 2 - 2 * tablePadding
                        )

                        break@cont
                    } else if (cellLineCount < canUseCellRowCount) {
                        drawTableColumn(
                            canvas,
                            cellIndex,
                            text,
                            pdfPaper.scaledHeight - (pdfPaper.offset + (canUseCellRowCount * maxTextHeightPx - cellLineCount * maxTextHeightPx) / 2 + tablePadding * 2)
                        )
                    } else {
                        drawTableColumn(
                            canvas,
                            cellIndex,
                            text,
                            pdfPaper.scaledHeight - (pdfPaper.offset + tablePadding * 2)
                        )
                    }
                }
            }

            // The row's height comes from the tallest text handled in it.
            if (renderedLineNumber < renderedMaxLineNumber) {
                renderedLineNumber = renderedMaxLineNumber
            }

            // Advances past the top padding and the row's lines.
            pdfPaper.offset += tablePadding + renderedLineNumber * maxTextHeightPx

            // For a continued row no rule is drawn beneath it; the vertical rules instead run down
            // to pdfPaper.contentHeight, and the leftover row is placed ahead of the remaining
            // rows.
            if (needCreateNewCanvas || maxCellLineCount > canRenderCellLineCount) {
                leavedRows.add(leavedRow)
                tableBorder.bottom = pdfPaper.contentHeight
                leavedRows.addAll(
                    rows.subList(
                        rows.indexOf(row) + 1,
                        rows.size
                    )
                )
                break
            }

            // Bottom padding, then half a padding more before the rule; the border's bottom
            // follows the rule.
            pdfPaper.offset += tablePadding

            pdfPaper.offset += tablePadding / 2
            drawTableHorizontalLine(canvas)
            tableBorder.bottom = pdfPaper.offset
        }
        // Drawn once for every row completed on this page, from the offset at entry to the last
        // rule.
        drawTableAllVerticalLines(canvas, tableBorder)
        return leavedRows
    }


    /**
     * Whole lines that fit in the space left: e.g. 100 remaining, padding 8.5 and line height 15
     * give 91.5 / 15 = 6.1, truncated to 6; a negative result clamps to 0.
     */
    private fun getCanRenderTableCellContentLineCountOnLeaveHeightPxOfPage(
        offset: Float,
        lineContentHeightPx: Float,
        paddingPx: Float = tablePaddingPx * 2
    ): Int {
        val canRenderContentLineCount =
            (getContentLeaveHeightPxOfPage(offset) - paddingPx) / lineContentHeightPx
        return max(canRenderContentLineCount.toInt(), 0)
    }

    /**
     * Page height minus the used offset minus the bottom margin.
     */
    private fun getContentLeaveHeightPxOfPage(
        offset: Float
    ): Float {
        return pdfPaper.scaledHeight - offset - pdfPaper.scaledBottomMargin
    }

    /**
     * Converts the border's top and bottom offsets to PDF y values and draws tableColumnCount + 1
     * rules, so 3 columns give rules at left, left + w, left + 2w and left + 3w.
     */
    private fun drawTableAllVerticalLines(
        canvas: PdfCanvas,
        rect: RectF
    ) {
        val tableLineWidth = tableLineWidthPx
        val cellWidth = tableBaseColumnWidth

        val cellTop = pdfPaper.scaledHeight - rect.top
        val cellBottom = pdfPaper.scaledHeight - rect.bottom
        for (index in 0..tableColumnCount) {
            canvas.drawVerticalLine(
                index * cellWidth + rect.left,
                cellTop,
                cellBottom,
                tableLineWidth
            )
        }
    }

    /**
     * Text starts past the column's left rule and padding: column 2 begins at the margin plus
     * three line widths plus two column widths plus the padding. The text is wrapped to the column
     * width less both paddings, and its total height is returned.
     */
    private fun drawTableColumn(
        canvas: PdfCanvas,
        columnIndex: Int,
        text: String,
        offsetTop: Float = pdfPaper.scaledHeight - pdfPaper.offset,
        columnWidth: Float = tableBaseColumnWidth
    ): Float {
        val tableLineWidth = tableLineWidthPx
        val tablePadding = tablePaddingPx
        val font = getPingFangRegularFont()

        val textLeft =
            pdfPaper.scaledRightMargin + tableLineWidth * (columnIndex + 1) + columnWidth * columnIndex + tablePadding

        val textLayout =
            TextLayout(text, font, CONTENT_FONT_SIZE, pdfPaper.lineSpacing, columnWidth - tablePadding * 2)
        textLayout.drawLines(canvas, textLeft.toDouble(), offsetTop.toDouble())

        return textLayout.totalHeight
    }

    /**
     * Spans the content width starting at the same x as the table's left border.
     */
    private fun drawTableHorizontalLine(
        canvas: PdfCanvas,
        y: Float = pdfPaper.scaledHeight - pdfPaper.offset
    ) {
        val lineWidth = tableLineWidthPx
        val x1 = pdfPaper.scaledRightMargin
        val x2 = pdfPaper.scaledRightMargin + pdfPaper.scaledContentWidth
        canvas.drawHorizontalLine(y, x1, x2, lineWidth)
    }

    /**
     * Recomputed on each read, so they reflect the scale current at that moment.
     */
    private val tablePaddingPx: Float
        get() = pdfPaper.scaleBy(TABLE_PADDING_MM)

    private val tableLineWidthPx: Float
        get() = pdfPaper.scaleBy(TABLE_LINE_WIDTH_MM)

    private val title
        get() =
            App.instance.getString(R.string.password_pdf_title)

    /**
     * One column per selected detail field.
     */
    private val tableColumnCount
        get() = passwordDetailFields.size

    /**
     * Content width split evenly: e.g. 540 across 4 fields gives 135 per column.
     */
    private val tableBaseColumnWidth
        get() = pdfPaper.scaledContentWidth / tableColumnCount

    /**
     * Centres the title horizontally with its top one top margin below the page top, and returns
     * the baseline y, or the text height when that is larger.
     */
    private fun drawTitle(
        canvas: PdfCanvas
    ): Float {
        val font = getPingFangMediumFont()

        val stringWidth = font.getFontWidth(title, TITLE_FONT_SIZE)
        val stringHeight = font.getFontHeight(title, TITLE_FONT_SIZE)

        // Holds the whole free width; halving it at moveText centres the title.
        val x = (pdfPaper.scaledWidth - stringWidth).toDouble()
        val y = (pdfPaper.scaledHeight - stringHeight - pdfPaper.scaledTopMargin).toDouble()

        canvas.setFontAndSize(font, TITLE_FONT_SIZE)

        canvas.beginText()
        canvas.moveText(x / 2, y)
        canvas.showText(title)
        canvas.endText()

        return max(y.toFloat(), stringHeight)
    }

    /**
     * Makes a new canvas on the page for each call; callers release it when done.
     */
    private fun getPdfPageCanvas(pdfPage: PdfPage): PdfCanvas {
        return PdfCanvas(pdfPage)
    }
}
