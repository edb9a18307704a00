/*
 * Exercises the biometric channel under Robolectric. It covers the capability check through the
 * shadow biometric manager, fingerprint authentication through the shadow fingerprint manager, and
 * the system BiometricPrompt path. Each test starts MainActivity through Flutter.start and sends
 * calls as Flutter would. It then checks either the reply or the replyAuthenticationResult
 * messages that the app sends back and Flutter.sent records.
 */
package com.pelbevia.password

import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowFingerprintManager

@RunWith(RobolectricTestRunner::class)
class BiometricTest {

    /**
     * A getter rather than a stored value, so each use reaches the shadow of the fingerprint
     * service belonging to the current test's application.
     */
    private val fingerprint
        get() = Shadow.extract<ShadowFingerprintManager>(App.instance.getSystemService(FingerprintManager::class.java))

    private fun startWithFingerprint(): MainActivity {
        // All three conditions are set before the activity starts, so the app finds hardware with
        // enrolled fingers and takes the fingerprint path.
        shadowOf(App.instance.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        fingerprint.setIsHardwareDetected(true)
        fingerprint.setHasEnrolledFingerprints(true)
        return Flutter.start().get()
    }

    private fun sensor(touch: () -> Unit) {
        touch()
        // Sensor callbacks are posted to the main looper, so it has to be idled before the reply
        // or the sent messages can be checked.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun canAuthenticateRepliesThePlatformCodeAndOffersEnrolmentWhenAsked() {
        val biometricManager = Shadow.extract<ShadowBiometricManager>(App.instance.getSystemService(BiometricManager::class.java))
        biometricManager.setCanAuthenticate(true)
        val activity = Flutter.start().get()
        // The platform code is passed back unchanged; BIOMETRIC_SUCCESS arrives as the reply
        // value.
        assertEquals(BiometricManager.BIOMETRIC_SUCCESS, activity.call("biometric", "canAuthenticate").value)

        // Robolectric's biometric manager reports a non-zero authenticator type as the code.
        biometricManager.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        // With promptCreateCredential false, the code is only reported and no enrolment screen is
        // started.
        val noneEnrolled = mapOf("promptCreateCredential" to false)
        assertEquals(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED, activity.call("biometric", "canAuthenticate", noneEnrolled).value)
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.call("biometric", "canAuthenticate", mapOf("promptCreateCredential" to true))
        // With promptCreateCredential true, the app also starts the system ACTION_BIOMETRIC_ENROLL
        // screen.
        assertEquals(Settings.ACTION_BIOMETRIC_ENROLL, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun fingerprintMatchRepliesEmptyAndAFailedFingerSendsTheAppsMessage() {
        val activity = startWithFingerprint()
        val matched = activity.call("biometric", "authenticate")
        sensor { fingerprint.authenticationSucceeds() }
        // A matched finger gives an empty string as the reply, and it also sends
        // replyAuthenticationResult with empty arguments, hence the trailing space in the recorded
        // text.
        assertEquals("", matched.value)
        assertTrue(Flutter.sent.contains("biometric replyAuthenticationResult "))

        activity.call("biometric", "authenticate")
        sensor { fingerprint.authenticationFails() }
        val message = App.instance.getString(R.string.fingerprint_authentication_verify_failed)
        // A rejected finger sends JSON with type 2, id 0 and the app's own failure text as msg.
        assertTrue(Flutter.sent.contains("""biometric replyAuthenticationResult {"type":2,"id":0,"msg":"$message"}"""))
    }

    @Test
    fun biometricPromptIsLaunchedInTheActivityAndCancelled() {
        val activity = Flutter.start().get()
        activity.call("biometric", "authenticate", mapOf("androidPromptMessage" to """{"isUseBiometricPrompt":true}"""))
        // The prompt only exists after the looper runs the posted work that creates it.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        // cancelAuthentication replies immediately, while the prompt itself closes on the next
        // looper pass.
        assertTrue(activity.call("biometric", "cancelAuthentication").done)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
    }

    @Test
    fun cancelStopsTheFingerprintRequestAndReplies() {
        val activity = startWithFingerprint()
        activity.call("biometric", "authenticate")
        assertTrue(activity.call("biometric", "cancelAuthentication").done)
        // Robolectric throws when no fingerprint request is pending, which shows that cancel ended
        // the request.
        assertThrows(IllegalStateException::class.java) { fingerprint.authenticationSucceeds() }
    }
}
