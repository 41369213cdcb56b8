// Stand-in for the Flutter host's platform channels.
package io.flutter.plugin.common

import android.app.Activity

class BinaryMessenger { val handlers = HashMap<String, Any>() }

class MethodCall(val method: String, private val arguments: Map<String, Any?>) {
    fun <T> argument(key: String): T? = arguments[key] as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    /**
     * Stores the handler itself under the channel name, unlike Flutter, which wraps it in a binary
     * message handler set on the messenger.
     */
    fun setMethodCallHandler(handler: MethodCallHandler) { messenger.handlers[name] = handler }
    interface MethodCallHandler { fun onMethodCall(call: MethodCall, result: Result) }
    interface Result { fun success(result: Any?); fun notImplemented() }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setStreamHandler(handler: StreamHandler) { messenger.handlers[name] = handler }
    interface StreamHandler { fun onListen(arguments: Any?, events: EventSink); fun onCancel(arguments: Any?) }
    interface EventSink { fun success(event: Any?) }
}

interface PluginRegistry {
    interface Registrar { fun activity(): Activity; fun messenger(): BinaryMessenger }
}
