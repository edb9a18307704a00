/*
 * Tests the util channel's locale and platform id replies under set locale qualifiers, and the
 * saved field selection used for export.
 */
package com.pelbevia.password

import android.provider.Settings
import com.pelbevia.password.password.data.PasswordDetailField
import com.pelbevia.password.password.data.PasswordDetailField.ACCOUNT
import com.pelbevia.password.password.data.PasswordDetailField.PASSWORD
import com.pelbevia.password.password.data.PasswordDetailField.TITLE
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class UtilTest {

    @Test
    @Config(qualifiers = "en-rUS")
    fun localeWithCountryAndPlatformId() {
        val activity = Flutter.start().get()
        // The id is set after the activity has started, and the reply still carries it, so the
        // value is read when the call arrives.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "8af1c2d3e4f50617")
        // Language and country are joined with a comma, as in "en,US".
        assertEquals("en,US", activity.call("util", "getPlatformSystemLocale").value)
        assertEquals("8af1c2d3e4f50617", activity.call("util", "getPlatformId").value)
    }

    @Test
    @Config(qualifiers = "en")
    fun localeWithoutCountry() {
        // With no country in the locale, only the language comes back.
        assertEquals("en", Flutter.start().get().call("util", "getPlatformSystemLocale").value)
    }

    @Test
    fun lastSelectGivesWhatWasSavedOrTheDefault() {
        // Before anything is saved, the selection is TITLE, ACCOUNT, PASSWORD; after a save, the
        // saved list comes back in its own order.
        assertEquals(listOf(TITLE, ACCOUNT, PASSWORD), PasswordDetailField.lastSelect())
        PasswordDetailField.saveLastSelect(arrayListOf(ACCOUNT, TITLE))
        assertEquals(listOf(ACCOUNT, TITLE), PasswordDetailField.lastSelect())
    }
}
