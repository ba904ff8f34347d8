// Stand-in for Flutter's FlutterActivity: an Activity that hosts a FlutterEngine. On create it
// takes provideFlutterEngine's engine or makes its own and configures it; on start it runs the
// Dart entry point and then reports the first frame that the Dart code draws; on destroy it cleans the engine up and, when
// it owns it, destroys it.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = provideFlutterEngine(this) ?: FlutterEngine(this, null, false)
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    override fun onStart() {
        super.onStart()
        val executor = flutterEngine?.dartExecutor ?: return
        if (executor.isExecutingDart) return
        executor.executeDartEntrypoint(getDartEntrypointFunctionName())
        // Without the app's Dart code nothing draws a frame.
        if (DartExecutor.dartProgram == null) return
        Handler(Looper.getMainLooper()).post { if (!isDestroyed) onFlutterUiDisplayed() }
    }

    override fun onDestroy() {
        flutterEngine?.let { engine ->
            cleanUpFlutterEngine(engine)
            if (shouldDestroyEngineWithHost()) engine.destroy()
        }
        flutterEngine = null
        super.onDestroy()
    }

    open fun provideFlutterEngine(context: Context): FlutterEngine? = null

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        FlutterEngine.registerGeneratedPlugins(flutterEngine)
    }

    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}

    open fun shouldDestroyEngineWithHost(): Boolean = true

    open fun getDartEntrypointFunctionName(): String = "main"

    open fun onFlutterUiDisplayed() {}
}
