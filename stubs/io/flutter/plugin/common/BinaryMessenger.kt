// Stand-in for the Flutter engine's messenger. It keeps each channel's platform handler by name so
// that the Dart side (the start command, a test) can deliver a call, and hands each call the app
// sends to the Dart-side handler of that channel, or answers notImplemented when Dart has none.
package io.flutter.plugin.common

class BinaryMessenger {

    private val platformHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val dartHandlers = HashMap<String, (MethodCall) -> Any?>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        println("channel registered: $channel")
        if (handler == null) platformHandlers.remove(channel) else platformHandlers[channel] = handler
    }

    /** The Dart side: its handler's return value is the reply to the app's call. */
    fun setDartHandler(channel: String, handler: ((MethodCall) -> Any?)?) {
        if (handler == null) dartHandlers.remove(channel) else dartHandlers[channel] = handler
    }

    /** The Dart side: delivers a call to the app's handler of the channel. */
    fun deliver(channel: String, call: MethodCall, result: MethodChannel.Result) {
        platformHandlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }

    fun invokeDart(channel: String, call: MethodCall, callback: MethodChannel.Result?) {
        println("to Flutter: $channel ${call.method} ${call.arguments}")
        val handler = dartHandlers[channel]
        // The reply comes at once on this thread; in Flutter it arrives later.
        if (handler == null) callback?.notImplemented() else handler(call).let { callback?.success(it) }
    }
}
