// Stand-in for the Flutter engine's FlutterLoader: keeps the initialized state and the shell
// arguments it was completed with; there is no native library to load.
package io.flutter.embedding.engine.loader

import android.content.Context

class FlutterLoader {
    @Volatile private var started = false
    @Volatile private var complete = false
    var shellArgs: List<String> = emptyList()
        private set

    fun startInitialization(context: Context) {
        started = true
    }

    @Synchronized fun ensureInitializationComplete(context: Context, args: Array<String>?) {
        check(started) { "ensureInitializationComplete must be called after startInitialization" }
        if (complete) return
        shellArgs = args?.toList().orEmpty()
        complete = true
    }

    fun initialized(): Boolean = complete
}
