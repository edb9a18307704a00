/*
 * Hosts the Flutter UI and registers biometric, document, lock and utility method channels on the
 * engine. A URI from the launching or a later intent is held in pendingSharedFile until Dart asks
 * for it through the document channel's share-import callback. That callback returns the URI as
 * JSON and then clears it. The lock page is requested once when the engine is configured, and
 * again on each start that follows a stop. Two flags track this: lockPending and engineReady.
 */
package com.pelbevia.password

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.google.gson.Gson
import com.pelbevia.password.intergration.BiometricMethodChannel
import com.pelbevia.password.intergration.LockMethodChannel
import com.pelbevia.password.intergration.UtilMethodChannel
import com.pelbevia.password.intergration.document.DocumentMethodChannel
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity : FlutterFragmentActivity() {

    private val lockChannel: LockMethodChannel = LockMethodChannel(this)

    /**
     * Set on every stop so that the next start asks Dart for the lock page again, and cleared once
     * that request is sent.
     */
    private var lockPending = true
    /**
     * Guards onStart so that no lock call reaches the channel before configureFlutterEngine has
     * initialized it.
     */
    private var engineReady = false
    private var pendingSharedFile: String = ""

    private fun handleIntent(intent: Intent) {
        val uriString = intent.data?.toString()
        // An intent with no data leaves any earlier pending file in place, so only a non-empty URI
        // replaces it.
        if (!TextUtils.isEmpty(uriString)) {
            pendingSharedFile = uriString!!
        }
    }

    private fun setupChannels(engine: FlutterEngine) {
        BiometricMethodChannel(this).initialize(engine)
        DocumentMethodChannel(this).apply {
            initialize(engine)
            setOnCallImportPasswordDocumentFileFromSystemShare(object :
                DocumentMethodChannel.OnCallImportPasswordDocumentFileFromSystemShare {
                override fun onCall(call: MethodCall, result: MethodChannel.Result) {
                    result.success(
                        Gson().toJson(
                            DocumentMethodChannel.ImportPasswordDocumentFileFromSystemShareParams(
                                pendingSharedFile
                            )
                        )
                    )
                    // Cleared after replying, so a shared file is handed over only once and later
                    // calls get an empty path until a new intent arrives.
                    pendingSharedFile = ""
                }
            })
        }
        lockChannel.initialize(engine)
        UtilMethodChannel(this).initialize(engine)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        setupChannels(flutterEngine)
        // Asks for the lock page as soon as the engine is set up, whatever lockPending holds.
        lockChannel.invokeAppShowLockPageMethod()
        // Set only after the channels are initialized, so onStart never calls into an
        // uninitialized lock channel.
        engineReady = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        if (lockPending && engineReady) {
            lockChannel.invokeAppShowLockPageMethod()
            lockPending = false
        }
    }

    override fun onStop() {
        super.onStop()
        lockPending = true
    }
}
