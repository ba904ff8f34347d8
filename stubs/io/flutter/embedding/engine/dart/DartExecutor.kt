// Stand-in for the Flutter engine's DartExecutor. There is no Dart VM: the Dart side of the app is
// played by the host (a test or the start), which sets dartProgram and talks through dartMessenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    private val native = Messenger()
    private val dart = Messenger()

    init {
        native.peer = dart
        dart.peer = native
    }

    /** The platform end, which the app's channels use. */
    val binaryMessenger: BinaryMessenger get() = native

    /** The Dart end, which the host's Dart code uses. */
    val dartMessenger: BinaryMessenger get() = dart

    var entrypoint: String? = null
        private set

    val isExecutingDart: Boolean get() = entrypoint != null

    fun executeDartEntrypoint(functionName: String) {
        if (isExecutingDart) return
        entrypoint = functionName
        dartProgram?.invoke(this, functionName)
    }

    /** Both ends of the engine's channels: a message sent on one reaches the handler on the other. */
    private class Messenger : BinaryMessenger {
        lateinit var peer: Messenger
        private val handlers = java.util.concurrent.ConcurrentHashMap<String, BinaryMessenger.BinaryMessageHandler>()

        override fun send(channel: String, message: Any?, callback: BinaryMessenger.BinaryReply?) {
            val handler = peer.handlers[channel]
            if (handler == null) callback?.reply(null)
            else handler.onMessage(message, callback ?: BinaryMessenger.BinaryReply { })
        }

        override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        }
    }

    companion object {
        /** The app's Dart code: runs when an engine starts an entry point (main, alarmMain, …). */
        @Volatile var dartProgram: ((DartExecutor, String) -> Unit)? = null
    }
}
