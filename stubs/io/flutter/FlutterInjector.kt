// Stand-in for the Flutter engine's FlutterInjector (the engine is not served): hands out the one
// FlutterLoader of the process.
package io.flutter

import io.flutter.embedding.engine.loader.FlutterLoader

class FlutterInjector private constructor() {
    private val loader = FlutterLoader()

    fun flutterLoader(): FlutterLoader = loader

    companion object {
        private val instance = FlutterInjector()

        @JvmStatic fun instance(): FlutterInjector = instance
    }
}
