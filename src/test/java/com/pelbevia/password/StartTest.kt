/*
 * Checks that starting MainActivity wires up the util, biometric and document channels so their
 * calls get replies. It also checks that each stop followed by a restart makes the app ask Flutter
 * to show the lock page one more time.
 */
package com.pelbevia.password

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun lockPagesShown() = Flutter.sent.count { it == "lock showLockPage null" }

    @Test
    fun startRegistersChannelsAndShowsLockPageAgainAfterEachStop() {
        val controller = Flutter.start()
        val activity = controller.get()
        assertTrue(lockPagesShown() > 0)
        assertTrue(activity.call("util", "getPlatformSystemLocale").done)
        assertTrue(activity.call("biometric", "canAuthenticate").done)
        assertTrue(activity.call("document", "importPasswordDocumentFileFromSystemShare").done)
        // The lock channel ignores calls from Flutter: a registered handler, so no notImplemented.
        assertFalse(activity.call("lock", "showLockPage").done)

        val shown = lockPagesShown()
        // A single pause, stop and restart cycle adds exactly one showLockPage call.
        controller.pause().stop().restart()
        assertEquals(shown + 1, lockPagesShown())
        controller.resume().pause().stop().restart()
        assertEquals(shown + 2, lockPagesShown())
    }
}
