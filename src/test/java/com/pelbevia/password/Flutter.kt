package com.pelbevia.password

import android.content.Intent
import android.os.Looper
import androidkeystore.AndroidKeyStoreProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Plays the platform and the Dart side of the channels for the start command and the tests. */
object Flutter {

    /** The calls the app sends to Flutter, as "channel method arguments". */
    val sent = ArrayList<String>()

    fun start(intent: Intent? = null): ActivityController<MainActivity> {
        AndroidKeyStoreProvider.install()
        // sent is cleared so the counts cover only this start.
        sent.clear()
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
        // Dart handlers are registered before setup, so calls made during create, start and resume
        // are recorded too.
        val messenger = controller.get().flutterEngine.dartExecutor.binaryMessenger
        for (channel in listOf("lock", "util", "biometric", "document")) {
            // Arguments are recorded through their string form, so null appears as "null".
            messenger.setDartHandler("com.pelbevia.password/$channel") { sent.add("$channel ${it.method} ${it.arguments}") }
        }
        return controller.setup()
    }
}

class Reply : MethodChannel.Result {
    var done = false
    var value: Any? = null
    var error: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        value = result
        done = true
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        error = errorMessage
        done = true
    }

    override fun notImplemented() {
        notImplemented = true
        done = true
    }

    /** Runs the main looper until the reply has come, as the app's coroutines post to it. */
    fun await(): Reply {
        // Waiting is capped at 60 seconds. On timeout, the Reply comes back with done still false.
        val end = System.currentTimeMillis() + 60_000
        while (!done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep gives the generators' background work time to post its result.
            Thread.sleep(5)
        }
        return this
    }
}

/** Delivers a call from Flutter to the app on one of its channels. */
fun MainActivity.call(channel: String, method: String, arguments: Any? = null): Reply =
    Reply().also {
        flutterEngine.dartExecutor.binaryMessenger
            .deliver("com.pelbevia.password/$channel", MethodCall(method, arguments), it)
    }
