// Stand-in for the Flutter engine (not served): a Dart executor with its channels and a plugin
// registry. Like Flutter, it registers the app's plugins through GeneratedPluginRegistrant, found
// by reflection, when asked to.
package io.flutter.embedding.engine

import android.content.Context
import android.util.Log
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.PluginRegistry

class FlutterEngine @JvmOverloads constructor(
    context: Context,
    dartVmArgs: Array<String>? = null,
    automaticallyRegisterPlugins: Boolean = true,
) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(context.applicationContext, this)
    var isDestroyed = false
        private set

    init {
        if (automaticallyRegisterPlugins) registerGeneratedPlugins(this)
    }

    fun destroy() {
        plugins.removeAll()
        isDestroyed = true
    }

    companion object {
        @JvmStatic fun registerGeneratedPlugins(engine: FlutterEngine) {
            try {
                Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getDeclaredMethod("registerWith", FlutterEngine::class.java)
                    .invoke(null, engine)
            } catch (e: Exception) {
                Log.w("GeneratedPluginsRegister", "Tried to automatically register plugins but could not find them", e)
            }
        }
    }
}
