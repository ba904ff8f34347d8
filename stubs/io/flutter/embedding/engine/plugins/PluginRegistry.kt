// Stand-in for Flutter's plugin registry: a plugin class is attached once per engine and detached
// when the engine is destroyed.
package io.flutter.embedding.engine.plugins

import android.content.Context
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine

class PluginRegistry(private val context: Context, private val engine: FlutterEngine) {
    private val plugins = LinkedHashMap<Class<out FlutterPlugin>, FlutterPlugin>()
    /**
     * A new binding is built on each use, so detach gets a different object than attach, unlike
     * Flutter's one shared binding.
     */
    private val binding get() =
        FlutterPlugin.FlutterPluginBinding(context, engine, engine.dartExecutor.binaryMessenger)

    fun add(plugin: FlutterPlugin) {
        if (has(plugin.javaClass)) {
            Log.w("FlutterEngineCxnRegstry", "Attempted to register plugin ($plugin) but it was already registered with this FlutterEngine.")
            return
        }
        plugins[plugin.javaClass] = plugin
        plugin.onAttachedToEngine(binding)
    }

    fun has(pluginClass: Class<out FlutterPlugin>): Boolean = plugins.containsKey(pluginClass)

    fun removeAll() {
        plugins.values.forEach { it.onDetachedFromEngine(binding) }
        plugins.clear()
    }
}
