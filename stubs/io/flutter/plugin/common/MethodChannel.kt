// Stand-in for Flutter's MethodChannel and MethodCall: a call reaches the handler on the other end
// of the messenger and its Result goes back to the caller; with no handler there the caller gets
// notImplemented, as in Flutter.
package io.flutter.plugin.common

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = when (arguments) {
        null -> null
        is Map<*, *> -> arguments[key] as T?
        is JSONObject -> arguments.opt(key) as T?
        else -> throw ClassCastException()
    }

    fun hasArgument(key: String): Boolean = when (arguments) {
        is Map<*, *> -> arguments.containsKey(key)
        is JSONObject -> arguments.has(key)
        else -> false
    }
}

class MethodChannel(private val messenger: BinaryMessenger, val name: String) {
    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** The answer that travels back over the messenger. */
    class Reply(val errorCode: String?, val value: Any?, val errorMessage: String? = null)

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let { h ->
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                val done = AtomicBoolean()
                fun send(answer: Reply?) {
                    check(done.compareAndSet(false, true)) { "Reply already submitted" }
                    reply.reply(answer)
                }
                val result = object : Result {
                    override fun success(result: Any?) = send(Reply(null, result))
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        send(Reply(errorCode, errorDetails, errorMessage))
                    override fun notImplemented() = send(null)
                }
                try {
                    h.onMethodCall(message as MethodCall, result)
                } catch (e: RuntimeException) {
                    Log.e("MethodChannel#$name", "Failed to handle method call", e)
                    // Here the stack trace goes in the error details; Flutter sends null details
                    // with the trace apart and replies even when the handler already did, which
                    // then throws.
                    if (!done.get()) result.error("error", e.message, Log.getStackTraceString(e))
                }
            }
        })
    }

    @JvmOverloads
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        messenger.send(name, MethodCall(method, arguments)) { reply ->
            if (callback == null) return@send
            val answer = reply as Reply?
            when {
                answer == null -> callback.notImplemented()
                answer.errorCode != null -> callback.error(answer.errorCode, answer.errorMessage, answer.value)
                else -> callback.success(answer.value)
            }
        }
    }
}
