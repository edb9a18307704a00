/*
 * Tests the PDF generator. It generates the document as the channel does, extracts each page's
 * text with a separate PDF reader, and checks the table headers and cells, the total, the page
 * footers and the bookmark. It also checks the line-count helper against the bundled font and that
 * many passwords spread over several pages without one being lost.
 */
package com.pelbevia.password

import com.itextpdf.kernel.font.PdfFontFactory
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.SimpleBookmark
import com.lowagie.text.pdf.parser.PdfTextExtractor
import com.pelbevia.password.data.Password
import com.pelbevia.password.data.Tag
import com.pelbevia.password.document.pdf.itext.PdfDocumentGenerator
import com.pelbevia.password.document.pdf.itext.PdfFontExtensions.Companion.getFontWidth
import com.pelbevia.password.document.pdf.itext.PdfFontExtensions.Companion.getLineCount
import com.pelbevia.password.password.data.PasswordDetailField
import com.pelbevia.password.password.pdf.data.PasswordPdfRenderData
import com.pelbevia.password.password.pdf.itext.PasswordPdfDocumentGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PdfTest {

    /** Generates as the document channel does, and gives each page's text. */
    private fun generate(passwords: List<Password>): Pair<PdfReader, List<String>> {
        // A Reply collects the generator's result, and await idles the main looper until the
        // callback has run.
        val reply = Reply()
        PasswordPdfDocumentGenerator().generatePdfDocumentAsync(
            PasswordPdfRenderData(passwords, listOf(PasswordDetailField.ALL)),
            object : PdfDocumentGenerator.OnGenerateListener {
                override fun onGenerate(result: PdfDocumentGenerator.GenerateResult) = reply.success(result)
            })
        val result = reply.await().value as PdfDocumentGenerator.GenerateResult
        // The generator's errorMessage becomes the assertion message if generation failed.
        assertTrue(result.errorMessage, result.isSuccess)
        val reader = PdfReader(result.pdfFilePath)
        // Each page's text is extracted separately, pages numbered from 1, so footers can be
        // checked page by page.
        return reader to (1..reader.numberOfPages).map { PdfTextExtractor(reader).getTextFromPage(it) }
    }

    /**
     * The footer text comes from the page_x_y string resource, formatted with the page number and
     * the page count.
     */
    private fun footer(page: Int, pages: Int) = App.instance.getString(R.string.page_x_y, page, pages)

    @Test
    fun threePasswordsFillOnePageWithTableSummaryFooterAndBookmark() {
        val passwords = listOf(
            Password("Mail", "me@ex.com", "pw1", listOf(Tag("work"), Tag("home")), "ex.com", "note one"),
            Password("Bank", "alice", "pw2"),
            Password("Chat", "bob", "pw3")
        )
        val (reader, pages) = generate(passwords)
        // Three passwords fit on a single page.
        assertEquals(1, pages.size)
        val text = pages[0]
        val expected = listOf(R.string.password_pdf_title, R.string.title, R.string.account, R.string.password,
            R.string.tag, R.string.website, R.string.notes).map { App.instance.getString(it) } +
            listOf("Mail", "me@ex.com", "pw1", "work, home", "ex.com", "note one", "Bank", "alice", "pw2",
                "Chat", "bob", "pw3", App.instance.getString(R.string.password_pdf_summary_total) + ":", "3", footer(1, 1))
        expected.forEach { assertTrue("missing $it in $text", text.contains(it)) }
        // Exactly one bookmark is written.
        assertEquals(1, SimpleBookmark.getBookmarkList(reader).size)
    }

    @Test
    fun textFittingTheLimitTakesOneLineAndWiderTextMore() {
        // The bundled font is loaded with Identity-H encoding and embedded.
        val font = PdfFontFactory.createFont(App.instance.assets.open("fonts/PingFangRegular.ttf").readBytes(), "Identity-H", true)
        val width = font.getFontWidth("Mail", 10f)
        // A limit three times the text's width leaves room on one line.
        assertEquals(1, font.getLineCount("Mail", 10f, width * 3))
        // With a limit of width / 2.5 the text spans 2.5 limits, which takes 3 lines.
        assertEquals(3, font.getLineCount("Mail", 10f, width / 2.5f))
    }

    @Test
    fun everyPageHasItsFooterAndNoPasswordIsLost() {
        // Sixty passwords are more than one page holds.
        val passwords = (1..60).map { Password("Site $it", "user$it", "secret$it") }
        val (_, pages) = generate(passwords)
        assertTrue(pages.size > 1)
        // Each page's footer carries its own number and the final page count.
        pages.forEachIndexed { index, text -> assertTrue(text, text.contains(footer(index + 1, pages.size))) }
        val all = pages.joinToString("\n")
        (1..60).forEach { assertTrue("lost password $it", Regex("secret$it(?!\\d)").containsMatchIn(all)) }
    }
}
