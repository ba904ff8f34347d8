// Stand-in for Flutter's EventChannel: the listening end sends "listen" and "cancel" calls, the
// stream handler's sink sends each event back to it over the same channel name.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)

        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun endOfStream()
    }

    private object End

    fun setStreamHandler(handler: StreamHandler?) {
        val calls = MethodChannel(messenger, name)
        if (handler == null) return calls.setMethodCallHandler(null)
        val sink = object : EventSink {
            override fun success(event: Any?) = messenger.send(name, MethodChannel.Reply(null, event), null)
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                messenger.send(name, MethodChannel.Reply(errorCode, errorDetails, errorMessage), null)
            // Flutter ends the stream with a null message; here a private marker object does it.
            override fun endOfStream() = messenger.send(name, End, null)
        }
        // Unlike Flutter, a second listen does not cancel the running stream first, cancel with no
        // stream is no error, and the sink still sends after cancel.
        calls.setMethodCallHandler { call, result ->
            when (call.method) {
                "listen" -> handler.onListen(call.arguments, sink)
                "cancel" -> handler.onCancel(call.arguments)
                else -> return@setMethodCallHandler result.notImplemented()
            }
            result.success(null)
        }
    }

    /** The listening (Dart) end: events from the other end reach [events]. */
    fun listen(arguments: Any?, events: EventSink) {
        messenger.setMessageHandler(name) { message, reply ->
            when (message) {
                End -> events.endOfStream()
                is MethodChannel.Reply -> if (message.errorCode == null) events.success(message.value)
                    else events.error(message.errorCode, message.errorMessage, message.value)
            }
            reply.reply(null)
        }
        messenger.send(name, MethodCall("listen", arguments), null)
    }

    fun cancel(arguments: Any?) {
        messenger.send(name, MethodCall("cancel", arguments), null)
        messenger.setMessageHandler(name, null)
    }
}
