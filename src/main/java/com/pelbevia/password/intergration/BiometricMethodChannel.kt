/*
 * Runs biometric checks for a Flutter app over a method channel. It answers three incoming calls:
 * authenticate, cancelAuthentication and canAuthenticate. Authentication goes through either
 * androidx BiometricPrompt or FingerprintManagerCompat with an AndroidKeyStore AES cipher,
 * depending on a flag in prompt JSON sent from Dart. Every callback outcome is sent twice: as the
 * pending call's result and as an outgoing replyAuthenticationResult call. Success is an empty
 * string and every other outcome is an ErrorMessage JSON. initialize must run first because it
 * assigns the lateinit managers, and the running prompt or cancellation signal is kept in fields
 * so a later cancel call can stop it.
 */
package com.pelbevia.password.intergration

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.annotation.Keep
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal
import androidx.fragment.app.FragmentActivity
import com.pelbevia.password.R
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * 生物识别
 */
class BiometricMethodChannel(context: Context) : AbsAppMethodChannel(context) {

    // 使用 FingerprintManagerCompat 进行指纹识别时，取消身份验证请求时使用的取消信号
    private var cancellationSignalWithoutBiometricPrompt: CancellationSignal? = null

    // 使用 FingerprintManagerCompat 进行指纹识别时使用的密码 Cipher
    private var cipherWithoutBiometricPrompt: Cipher? = null

    // 使用 BiometricPrompt 进行身份验证时，取消身份验证请求时使用的 BiometricPrompt
    private var biometricPrompt: BiometricPrompt? = null

    // 生物识别管理器
    private lateinit var biometricManager: BiometricManager

    // 指纹管理器
    private lateinit var fingerprintManager: FingerprintManagerCompat

    /**
     * Method names shared with the Dart side. METHOD_NAME_REPLY_AUTHENTICATE_RESULT is only sent
     * to Flutter and is never dispatched in handleMethodCall.
     */
    companion object {
        private const val TAG = "BiometricMethodChannel"

        const val METHOD_NAME_AUTHENTICATE = "authenticate"

        const val METHOD_NAME_CANCEL_AUTHENTICATE = "cancelAuthentication"

        const val METHOD_NAME_CAN_AUTHENTICATE = "canAuthenticate"

        const val METHOD_NAME_REPLY_AUTHENTICATE_RESULT = "replyAuthenticationResult"

        /**
         * Nesp Fingerprint key name, used when using the FingerprintManagerCompat method for biometric authentication
         */
        const val DEFAULT_FINGERPRINT_KEY_NAME = "NESP_FINGERPRINT"
    }

    /**
     * Serialized with gson for Dart. A type of 0 carries the platform error code as id, a type of
     * 1 carries a help code and only comes from the fingerprint path, and a type of 2 always has
     * id 0 and a localized "verify failed" string.
     */
    @Keep
    data class ErrorMessage(
        /**
         * 0 认证错误
         * 1 认证提示
         * 2 认证失败
         */
        val type: Int,
        val id: Int,
        val msg: String
    )

    private fun buildErrorMessageJsonString(errorMessage: ErrorMessage): String {
        return gson.toJson(errorMessage)
    }

    override val name: String = "com.pelbevia.password/biometric"

    /**
     * Any other method name, including replyAuthenticationResult, is answered with notImplemented.
     */
    override fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            METHOD_NAME_AUTHENTICATE -> callAuthenticate(call, result)
            METHOD_NAME_CANCEL_AUTHENTICATE -> callCancelAuthentication(call, result)
            METHOD_NAME_CAN_AUTHENTICATE -> callCanAuthenticate(call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * The lateinit managers must be assigned here before any call is handled; otherwise
     * callCanAuthenticate or the fingerprint path throws UninitializedPropertyAccessException.
     * Creating the cipher also generates the keystore key.
     */
    override fun initialize(flutterEngine: FlutterEngine) {
        biometricManager = BiometricManager.from(context)
        fingerprintManager = FingerprintManagerCompat.from(context)
        cipherWithoutBiometricPrompt =
            createAndInitializeFingerprintCipherWithoutBiometricPrompt()
        super.initialize(flutterEngine)
    }

    /**
     * androidPromptMessage is a JSON string. A null or empty value gives all defaults, so
     * isUseBiometricPrompt is false and the fingerprint path is used. Because every constructor
     * parameter has a default, Kotlin generates a no-arg constructor, so fields missing from the
     * JSON keep their defaults.
     */
    private fun callAuthenticate(call: MethodCall, result: MethodChannel.Result) {
        val androidPromptInfo = call.argument<String>("androidPromptMessage").run {
            if (isNullOrEmpty()) {
                AndroidPromptInfo()
            } else {
                gson.fromJson(this, AndroidPromptInfo::class.java)
            }
        }

        if (androidPromptInfo.isUseBiometricPrompt) {
            callAuthenticateWithBiometricPrompt(call, result, androidPromptInfo)
        } else {
            callAuthenticateWithoutBiometricPrompt(call, result, androidPromptInfo)
        }
    }

    private fun callAuthenticateWithBiometricPrompt(
        call: MethodCall,
        result: MethodChannel.Result,
        androidPromptInfo: AndroidPromptInfo,
    ) {
        // BiometricPrompt needs a FragmentActivity host. Any other context makes the handler throw
        // IllegalArgumentException and no result is sent.
        if (context is FragmentActivity) {
            val authenticationCallback = object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(
                    errorCode: Int,
                    errString: CharSequence
                ) {
                    super.onAuthenticationError(errorCode, errString)
                    // The BiometricPrompt error code and text are passed through unchanged with
                    // type 0.
                    replyAuthenticationResult(
                        buildErrorMessageJsonString(
                            ErrorMessage(
                                0, errorCode, errString.toString()
                            )
                        ),
                        result
                    )
                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    // This fires when a biometric is read but not recognized. The prompt keeps
                    // running, so this can happen several times before success or an error, and
                    // each time produces another reply.
                    replyAuthenticationResult(
                        buildErrorMessageJsonString(
                            ErrorMessage(
                                2, 0, context.getString(
                                    R.string.biometric_authentication_verify_failed
                                )
                            )
                        ),
                        result
                    )
                }

                override fun onAuthenticationSucceeded(authenticationResult: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(authenticationResult)
                    replyAuthenticationResult("", result)
                }
            }
            // Callbacks are delivered on the main thread through the main executor.
            val biometricPrompt = BiometricPrompt(
                context,
                ContextCompat.getMainExecutor(context),
                authenticationCallback
            )
            // The builder needs a non-empty negative button text because no device credential
            // authenticator is allowed. An empty navigationButtonText in the JSON makes build()
            // throw.
            val promptInfo = BiometricPrompt.PromptInfo.Builder().apply {
                setTitle(androidPromptInfo.title)
                setSubtitle(androidPromptInfo.subtitle)
                setDescription(androidPromptInfo.description)
                setNegativeButtonText(androidPromptInfo.navigationButtonText)
                setConfirmationRequired(androidPromptInfo.confirmationRequired)
            }.build()
            // The prompt is kept so callCancelAuthentication can stop it.
            this.biometricPrompt = biometricPrompt
            biometricPrompt.authenticate(promptInfo)
        } else {
            throw IllegalArgumentException("biometric method channel need host in fragment activity")
        }
    }

    @Suppress("DEPRECATION")
    private fun callAuthenticateWithoutBiometricPrompt(
        call: MethodCall,
        result: MethodChannel.Result,
        androidPromptInfo: AndroidPromptInfo,
    ) {
        // Each call replaces the stored signal, so only the most recent fingerprint request can be
        // cancelled.
        cancellationSignalWithoutBiometricPrompt = CancellationSignal()
        // A new cipher, and with it a newly generated key, is built for every request. If the
        // setup failed and returned null, the !! throws NullPointerException before authentication
        // starts.
        fingerprintManager.authenticate(
            FingerprintManagerCompat.CryptoObject(
                createAndInitializeFingerprintCipherWithoutBiometricPrompt()!!
            ),
            0,
            cancellationSignalWithoutBiometricPrompt!!,
            object : FingerprintManagerCompat.AuthenticationCallback() {
                override fun onAuthenticationError(errMsgId: Int, errString: CharSequence?) {
                    super.onAuthenticationError(errMsgId, errString)
                    replyAuthenticationResult(
                        buildErrorMessageJsonString(
                            ErrorMessage(
                                0, errMsgId, errString?.toString() ?: ""
                            )
                        ),
                        result
                    )
                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    replyAuthenticationResult(
                        buildErrorMessageJsonString(
                            ErrorMessage(
                                2,
                                0,
                                context.getString(R.string.fingerprint_authentication_verify_failed)
                            )
                        ),
                        result
                    )
                }

                // Help events, such as a partial read, do not end authentication. They are
                // reported with type 1, and more events follow.
                override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence?) {
                    super.onAuthenticationHelp(helpMsgId, helpString)
                    replyAuthenticationResult(
                        buildErrorMessageJsonString(
                            ErrorMessage(
                                1,
                                helpMsgId,
                                helpString?.toString() ?: ""
                            )
                        ), result
                    )
                }

                override fun onAuthenticationSucceeded(authenticationResult: FingerprintManagerCompat.AuthenticationResult?) {
                    super.onAuthenticationSucceeded(authenticationResult)
                    replyAuthenticationResult("", result)
                }
            },
            null
        )
    }

    /**
     * The raw BiometricManager status code for BIOMETRIC_WEAK is returned to Dart as an int.
     */
    private fun callCanAuthenticate(call: MethodCall, result: MethodChannel.Result) {
        val code = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
        // When nothing is enrolled, API 30 or higher is present, the caller passed
        // promptCreateCredential = true and the host is an Activity, the enrollment settings
        // screen is opened. The result is still sent at once with the original NONE_ENROLLED code,
        // without waiting for enrollment.
        if (code == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R // 仅支持 Android R 及以上
                && call.argument<Boolean>("promptCreateCredential") == true
                && context is Activity) {
                val enrollIntent = Intent(Settings.ACTION_BIOMETRIC_ENROLL)
                enrollIntent.putExtra(
                    Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                    BiometricManager.Authenticators.BIOMETRIC_WEAK
                )
                context.startActivityForResult(enrollIntent, 0)
            }
        }
        result.success(code)
    }

    private fun callCancelAuthentication(call: MethodCall, result: MethodChannel.Result) {
        // Both the fingerprint path and a running BiometricPrompt are cancelled. The call is
        // answered once the cancel is done.
        cancellationSignalWithoutBiometricPrompt?.cancel()
        // Clearing the fields makes a repeated cancel a no-op.
        cancellationSignalWithoutBiometricPrompt = null
        biometricPrompt?.cancelAuthentication()
        biometricPrompt = null
        result.success(null)
    }

    /**
     * 使用原来的的生物识别方法创建和初始化要使用的密码
     * (需要生物识别)
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun createAndInitializeFingerprintCipherWithoutBiometricPrompt(): Cipher? {
        // The key is re-read from the store by alias and used in an AES/CBC/PKCS7 cipher in
        // encrypt mode. Any failure, including a missing key or a cast error, makes this return
        // null.
        return try {
            val keyStore = createAndInitializeFingerprintKeyWithoutBiometricPrompt()
            if (keyStore != null) {
                val key = keyStore.getKey(DEFAULT_FINGERPRINT_KEY_NAME, null) as SecretKey
                val cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" +
                        KeyProperties.BLOCK_MODE_CBC + "/" +
                        KeyProperties.ENCRYPTION_PADDING_PKCS7)
                cipher.init(Cipher.ENCRYPT_MODE, key)
                cipher
            } else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 使用原来的生物识别方法创建和初始化密钥
     * (需要生物识别)
     * @return 支持时的密钥存储
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun createAndInitializeFingerprintKeyWithoutBiometricPrompt(): KeyStore? {
        // A key is generated under the same alias on every call, which replaces the previous key.
        // Because user authentication is required, the key can only be used after the fingerprint
        // check that receives this cipher as its CryptoObject.
        try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            // An AndroidKeyStore must be loaded with null before its entries can be read.
            keyStore.load(null)
            val keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
            )
            keyGenerator.init(
                KeyGenParameterSpec.Builder(
                    DEFAULT_FINGERPRINT_KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build()
            )
            keyGenerator.generateKey()
            return keyStore
        } catch (e: Exception) {

        }
        // This is reached only when key creation threw. The exception is discarded and null is
        // returned.
        return null
    }

    /**
     * A Flutter Result accepts only one reply, but BiometricPrompt failures and fingerprint help
     * or failure events can arrive several times. Every reply after the first throws and is
     * ignored here. The outgoing invokeFlutterAppMethod call still delivers every event to
     * Flutter.
     */
    private fun replyAuthenticationResult(
        result: CharSequence,
        replyMethodChannelResult: MethodChannel.Result
    ) {
        try {
            replyMethodChannelResult.success(result)
        } catch (e: Exception) {

        }
        invokeFlutterAppMethod(METHOD_NAME_REPLY_AUTHENTICATE_RESULT, result)
    }

    /**
     * Defaults used when Dart sends no prompt JSON. navigationButtonText becomes the
     * BiometricPrompt negative button, and isUseBiometricPrompt chooses between the two
     * authentication paths.
     */
    @Keep
    data class AndroidPromptInfo(
        val title: String = "Biometric login for my app",
        val subtitle: String = "Log in using your biometric credential",
        val description: String = "",
        val navigationButtonText: String = "Use account password",
        val confirmationRequired: Boolean = true,
        val isUseBiometricPrompt: Boolean = false
    )
}
