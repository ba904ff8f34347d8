// Stand-in for the workmanager plugin's BackgroundWorker (not served): runs the Dart callback
// dispatcher in an engine of its own and hands it the DART_TASK input, then succeeds.
package dev.fluttercommunity.workmanager

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.work.Worker
import androidx.work.WorkerParameters
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CountDownLatch

class BackgroundWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val task = inputData.getString(DART_TASK_KEY) ?: return Result.failure()
        val done = CountDownLatch(1)
        // Flutter engines live on the main thread.
        Handler(Looper.getMainLooper()).post {
            val engine = FlutterEngine(applicationContext)
            engine.dartExecutor.executeDartEntrypoint("callbackDispatcher")
            MethodChannel(engine.dartExecutor.binaryMessenger, BACKGROUND_CHANNEL)
                .invokeMethod("onResultSend", mapOf(DART_TASK_KEY to task, "id" to id.toString()))
            engine.destroy()
            done.countDown()
        }
        done.await()
        return Result.success()
    }

    companion object {
        const val DART_TASK_KEY = "dev.fluttercommunity.workmanager.DART_TASK"
        const val BACKGROUND_CHANNEL = "be.tramckrijte.workmanager/background_channel_work_manager"
    }
}
