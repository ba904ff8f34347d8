package pw.ellerix.mrm_master

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Process
import android.util.Log
import io.flutter.FlutterInjector

/**
 * Инициализирует OneSignal SDK и Flutter loader на уровне процесса,
 * до создания первой Activity.
 */
class MrmApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Recovery-процесс SDK (:onesignal_restart) не запускает ни миграцию, ни Flutter loader.
        val processName = (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .runningAppProcesses
            ?.firstOrNull { it.pid == Process.myPid() }
            ?.processName
        // If this process isn't found in the list, the name is null and full initialization runs.
        val isSdkRecoveryProcess = processName?.endsWith(":onesignal_restart") == true
        if (isSdkRecoveryProcess) return
        // A migration failure is only logged, so the Flutter loader below still starts.
        try {
            OneSignalAppMigration.onProcessStart(this)
        } catch (e: Exception) {
            Log.e("MrmOneSignal", "early SDK initialization failed", e)
        }
        // Заранее инициализируем Flutter loader с объединением platform- и UI-потоков после запуска.
        try {
            val loader = FlutterInjector.instance().flutterLoader()
            loader.startInitialization(this)
            loader.ensureInitializationComplete(this, arrayOf("--merged-platform-ui-thread=mergeAfterLaunch"))
            Log.i("MrmApplication", "flutter loader: merged-platform-ui-thread=mergeAfterLaunch")
        } catch (e: Throwable) {
            Log.e("MrmApplication", "flutter loader early init failed", e)
        }
    }
}
