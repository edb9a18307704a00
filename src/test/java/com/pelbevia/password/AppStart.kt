package com.pelbevia.password

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (see README): Robolectric creates App from the manifest and takes MainActivity
 * through create, start and resume; the Flutter stand-in prints each channel registered and each
 * call the app sends to Flutter.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        Flutter.start()
        // Reaching this line means App and MainActivity came up through resume without throwing.
        println("started: ${App.instance.packageName}")
    }
}
