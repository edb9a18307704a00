/*
 * Checks the stores behind PasswordDao and TagDao. It covers the preset tags written when the
 * database is created, tags saved with a password and read back with it, soft-deleted passwords
 * left out of allPasswords, and a Password's round trip through JSON.
 */
package com.pelbevia.password

import com.pelbevia.password.data.BaseData
import com.pelbevia.password.data.Password
import com.pelbevia.password.data.Tag
import com.pelbevia.password.database.PasswordDao
import com.pelbevia.password.database.TagDao
import com.pelbevia.password.database.UserDatabaseHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {

    /**
     * Reads the tag table with a raw query instead of through TagDao, so every row is returned
     * whatever its isDeleted value.
     */
    private fun storedTags(): List<Tag> = UserDatabaseHelper.getCachedInstance()
        .getReadableDatabase("DATABASE_PASSPHRASE_PLACEHOLDER")
        .rawQuery("SELECT * FROM tag", arrayOf()).use { Tag.createArrayFromCursor(it).toList() }

    @Test
    fun presetTagsExistAndAPasswordReadsBackWithOne() {
        val tags = storedTags()
        // containsAll only requires the three preset titles, so other tag rows may also exist.
        assertTrue(tags.map { it.title }.containsAll(listOf("QQ", "微信", "网站")))

        val weChat = tags.first { it.title == "微信" }
        PasswordDao.getInstance().insertPasswords(Password("WeChat login", "me", "pw", listOf(weChat), "", ""))
        val stored = PasswordDao.getInstance().allPasswords.single { it.title == "WeChat login" }
        // The identifier is compared as well as the title, which shows the stored password refers
        // to the preset row itself and not to a new tag with the same title.
        assertEquals(listOf(weChat.identifier to "微信"), stored.tags.map { it.identifier to it.title })
    }

    @Test
    fun passwordsWithTagsGoInAndSoftDeletedOnesStayOut() {
        val work = Tag("work")
        val home = Tag("home")
        TagDao.getInstance().insertTagArray(arrayOf(work, home))
        // setIsDeleted returns a type that is not statically Password, hence the cast in the array
        // below.
        val deleted = Password("Old", "carol", "pw3").setIsDeleted(1)
        PasswordDao.getInstance().insertPasswordArray(
            arrayOf(Password("Bank", "alice", "pw1", listOf(work, home), "bank.example", "pin"),
                Password("Forum", "bob", "pw2"), deleted as Password)
        )

        val stored = PasswordDao.getInstance().allPasswords.associateBy { it.title }
        // intersect limits the check to these three titles whatever else the database holds: Old,
        // which is soft-deleted, must be absent.
        assertEquals(setOf("Bank", "Forum"), stored.keys.intersect(setOf("Bank", "Forum", "Old")))
        with(stored.getValue("Bank")) {
            assertEquals(listOf("alice", "pw1", "bank.example", "pin"), listOf(account, password, website, notes))
            assertEquals(setOf("work", "home"), tags.map { it.title }.toSet())
        }
        // A password created without tags reads back with an empty list.
        assertEquals(0, stored.getValue("Forum").tags.size)
    }

    @Test
    fun passwordMapsToAndFromJson() {
        val password = Password("Mail", "me@example.com", "pw")
        // The identifier survives the round trip, so a password converted from JSON keeps its
        // identity.
        val back = BaseData.fromJson(password.toJson(), Password::class.java) as Password
        assertEquals(listOf(password.identifier, "Mail", "me@example.com"), listOf(back.identifier, back.title, back.account))
    }
}
