/*
 * Base class for a Flutter MethodChannel bridge. initialize opens a channel under the subclass's
 * name on the engine's binary messenger and routes each incoming call to handleMethodCall.
 * initialize must run first, because both invokeFlutterAppMethod overloads use the lateinit
 * channel. The overload that takes a callback receives the Dart side's reply.
 */
package com.pelbevia.password.intergration

import android.content.Context

import com.google.gson.Gson

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

abstract class AbsAppMethodChannel(val context: Context) {

    protected lateinit var methodChannel: MethodChannel

    val gson = Gson()

    open fun initialize(flutterEngine: FlutterEngine) {
        methodChannel =
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, name).apply {
                setMethodCallHandler { call, result ->
                    handleMethodCall(call, result)
                }
            }
    }

    abstract val name: String

    abstract fun handleMethodCall(call: MethodCall, result: MethodChannel.Result)

    fun invokeFlutterAppMethod(method: String, arguments: Any?) {
        methodChannel.invokeMethod(method, arguments)
    }

    fun invokeFlutterAppMethod(method: String, arguments: Any?, callback: MethodChannel.Result) {
        methodChannel.invokeMethod(method, arguments, callback)
    }
}
