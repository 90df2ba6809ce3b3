/*
 * Stand-in for Flutter's BinaryMessenger, the line between the app and Dart. It keeps the handlers that the
 * channels register, by channel name, and what invokeMethod sends toward Dart; the Dart side (the example and the
 * tests) calls a method, listens or cancels through it. It answers nothing itself: every reply is the handler's.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler?>()
    val streamHandlers = HashMap<String, EventChannel.StreamHandler?>()
    /** Calls sent toward Dart, in order: channel name and call. */
    val sentToDart = ArrayList<Pair<String, MethodCall>>()

    fun callFromDart(channel: String, method: String, arguments: Any? = null): Reply =
        Reply().also { methodHandlers.getValue(channel)!!.onMethodCall(MethodCall(method, arguments), it) }

    fun listen(channel: String, sink: EventChannel.EventSink) = streamHandlers.getValue(channel)!!.onListen(null, sink)

    fun cancel(channel: String) = streamHandlers.getValue(channel)!!.onCancel(null)

    /** What a handler answered to a call from Dart. */
    class Reply : MethodChannel.Result {
        var value: Any? = null
        var errorCode: String? = null
        var errorMessage: String? = null
        var notImplemented = false

        override fun success(result: Any?) { value = result }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode
            this.errorMessage = errorMessage
        }

        override fun notImplemented() { notImplemented = true }

        override fun toString() = when {
            notImplemented -> "not implemented"
            errorCode != null -> "error $errorCode: $errorMessage"
            else -> "$value"
        }
    }
}
