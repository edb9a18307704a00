/*
 * Drives the document channel end to end through MainActivity. It exports three inserted passwords
 * to Excel and to PDF, imports CSV files and checks the counts and error messages that come back,
 * and checks how a document shared through an ACTION_VIEW intent is handed to Flutter.
 */
package com.pelbevia.password

import android.content.Intent
import android.net.Uri
import com.pelbevia.password.data.Password
import com.pelbevia.password.database.PasswordDao
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocumentChannelTest {

    private fun export(typeIndex: Int, fieldIndexs: String): String {
        PasswordDao.getInstance().insertPasswords(
            Password("Mail", "me@example.com", "pw1"), Password("Bank", "alice", "pw2"), Password("Chat", "bob", "pw3")
        )
        // typeIndex selects the file type by its position in PasswordFileType, and fieldIndexs
        // selects the exported fields by index.
        val options = """{"passwordFile":{"typeIndex":$typeIndex},"fieldIndexs":$fieldIndexs}"""
        // Generation runs asynchronously, so await idles the main looper until the callback has
        // replied with the file's path.
        val reply = Flutter.start().get().call("document", "exportPasswordDocumentFile", mapOf("exportOptions" to options)).await()
        assertTrue(File(reply.value as String).isFile)
        return reply.value as String
    }

    @Test
    fun exportExcel() {
        // typeIndex 0 produces an Excel file, here with fields 1, 2 and 4.
        assertTrue(export(0, "[1,2,4]").endsWith(".xlsx"))
    }

    @Test
    fun exportPdf() {
        // typeIndex 1 produces a PDF.
        assertTrue(export(1, "[0]").endsWith(".pdf"))
    }

    private fun import(name: String, text: String) =
        File(App.instance.cacheDir, name).apply { writeText(text) }.path.let {
            Flutter.start().get().call("document", "importPasswordDocumentFile", mapOf("filePath" to it)).await()
        }

    @Test
    fun importCsvStoresItsPasswords() {
        // Two data rows give a reply of 2, and both rows name the same tag home, which each stored
        // password reads back as its single tag.
        assertEquals(2, import("two.csv", "Title,Account,Password,Tag\nShop,carol,pw4,home\nGame,dave,pw5,home\n").value)
        val stored = PasswordDao.getInstance().allPasswords.filter { it.title == "Shop" || it.title == "Game" }
        assertEquals(listOf("carol", "dave"), stored.map { it.account }.sorted())
        assertEquals(listOf("home", "home"), stored.map { it.tags.single().title })
    }

    @Test
    fun importAnswersTheAppsMessages() {
        // A file named .txt is rejected with unsupported_file even though its text is valid CSV.
        assertEquals(App.instance.getString(R.string.unsupported_file), import("list.txt", "Title,Account,Password\n").error)
        // Without a Password header column the parser refuses the whole file.
        assertEquals(
            App.instance.getString(R.string.password_column_not_found),
            import("nopw.csv", "Title,Account,Notes\nShop,carol,x\n").error
        )
    }

    @Test
    fun sharedDocumentIsHandedToFlutterOnce() {
        val uri = "content://com.example.files/export/passwords.xlsx"
        val activity = Flutter.start(Intent(Intent.ACTION_VIEW, Uri.parse(uri))).get()
        // The first call after the shared intent replies with its URI as filePath.
        assertEquals("""{"filePath":"$uri"}""", activity.call("document", "importPasswordDocumentFileFromSystemShare").value)
        // The second call gets an empty filePath, so a shared document is handed to Flutter only
        // once.
        assertEquals("""{"filePath":""}""", activity.call("document", "importPasswordDocumentFileFromSystemShare").value)
    }
}
