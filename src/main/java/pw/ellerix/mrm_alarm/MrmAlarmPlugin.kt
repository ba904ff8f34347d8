/*
 * Connects the "mrm_alarm" Flutter method channel to the native alarm code, and onMethodCall
 * routes each incoming call by its method name. Calls that touch queues, journals or files go
 * through offMain: the work runs via AlarmCore.offMainThread, and the reply is posted back to the
 * main looper. Quick system queries and screen actions reply directly on the calling thread.
 * onAttachedToEngine must run first, because it sets context and channel, which every handler
 * reads.
 */
package pw.ellerix.mrm_alarm

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings

import androidx.core.content.FileProvider

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * Канал mrm_alarm между Dart и нативной частью: очередь входящих,
 * экран тревоги, сирена и журнал уведомлений.
 */
class MrmAlarmPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    /**
     * Holds the application context from the binding, so no handler keeps an Activity alive;
     * reading it before attach throws.
     */
    private lateinit var context: Context
    // Тяжёлая работа идёт в фоне, а ответ Dart всегда отдаётся
    // из главного потока.
    private val main = Handler(Looper.getMainLooper())

    /**
     * The counter lives in the companion object, so every plugin instance in the process shares
     * it: the first engine logs №1, a second engine logs №2.
     */
    companion object {
        // Для диагностики: сколько раз плагин присоединяли к движку
        // за время жизни процесса.
        private val attachCount = AtomicInteger(0)
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        AlarmCore.diag(context, "plugin: attach к движку №${attachCount.incrementAndGet()}")
        channel = MethodChannel(binding.binaryMessenger, "mrm_alarm")
        channel.setMethodCallHandler(this)
        // Следим за жизненным циклом приложения.
        AlarmCore.installLifecycleWatcher(context)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only unhooks the handler. After this, channel calls no longer reach this instance, but
        // context stays set.
        channel.setMethodCallHandler(null)
    }

    /**
     * Whatever work returns becomes the success value. Any Throwable becomes an error with code
     * "mrm_alarm" and e.toString() as its message. The early return@offMainThread stops a success
     * reply from following the error, since each Result is answered once.
     */
    private fun offMain(result: MethodChannel.Result, work: () -> Any?) {
        AlarmCore.offMainThread {
            val answer = try { work() } catch (e: Throwable) {
                main.post { result.error("mrm_alarm", e.toString(), null) }
                return@offMainThread
            }
            main.post { result.success(answer) }
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Any method name not listed falls through to notImplemented.
        when (call.method) {
            "takeQueue" -> offMain(result) { AlarmCore.queueSnapshot(context) }
            "clearQueue" -> offMain(result) { AlarmCore.clearQueue(context); null }
            "requestOverlay" -> {
                // Открываем системный экран разрешения «поверх других приложений».
                try {
                    // The "package:" URI opens the settings entry for this app rather than the
                    // general list.
                    val intent = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.packageName),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                } catch (e: Throwable) {
                    // Экрана настроек может не быть — тихо пропускаем.
                }
                // The reply is always null, whether or not the screen opened; Dart learns the real
                // state later from isOverlayGranted.
                result.success(null)
            }
            "isOverlayGranted" -> {
                result.success(Settings.canDrawOverlays(context))
            }
            "takeDiag" -> offMain(result) { AlarmCore.takeDiag(context) }
            "isBatteryIgnored" -> {
                // This check is synchronous, so it answers on the calling thread without offMain.
                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                result.success(pm.isIgnoringBatteryOptimizations(context.packageName))
            }
            "requestBatteryIgnore" -> {
                try {
                    val intent = Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + context.packageName),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                } catch (e: Throwable) {
                    // Экрана настроек может не быть — тихо пропускаем.
                }
                result.success(null)
            }
            "deviceInfo" -> result.success(
                "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"
            )
            "enqueueAndLaunch" -> {
                // A missing or non-String argument becomes "", which is passed on rather than
                // rejected.
                val payload = call.arguments as? String ?: ""
                offMain(result) {
                    AlarmCore.diag(context, "канал: enqueueAndLaunch, payload ${payload.length} байт")
                    val outcome = AlarmCore.acceptIncoming(context, payload)
                    // The alarm screen is launched only for the outcome "queued". Any other
                    // outcome string is returned to Dart as it is, with no launch.
                    if (outcome == "queued") AlarmCore.launch(context)
                    outcome
                }
            }
            "openMain" -> {
                val target = call.arguments as? String ?: ""
                offMain(result) { AlarmCore.openMain(context, target); null }
            }
            "finishAlarm" -> {
                // A missing or non-Boolean argument counts as true.
                val noted = call.arguments as? Boolean ?: true
                AlarmActivity.finishCurrent(noted)
                result.success(null)
            }
            "stopSound" -> {
                // Сирену выключил сам пользователь.
                AlarmCore.noteSirenSilencedByUser()
                // The user-silenced mark is recorded before the siren is stopped.
                AlarmSiren.stop()
                result.success(null)
            }
            "removeForObject" -> {
                val obj = call.arguments as? String ?: ""
                offMain(result) { AlarmCore.removeForObject(context, obj) }
            }
            "removePushes" -> {
                // Null arguments give an empty list, and non-String elements are dropped silently.
                val ids = (call.arguments as? List<*>)?.filterIsInstance<String>() ?: emptyList()
                offMain(result) {
                    AlarmCore.removePushes(context, ids)
                    null
                }
            }
            "noteNotificationSeen" -> {
                // Отмечаем, что уведомление было показано.
                val id = call.arguments as? String ?: ""
                // The reply is true no matter what noteSeen did.
                offMain(result) { AlarmCore.noteSeen(context, id); true }
            }
            "appendNotificationJournal" -> {
                offMain(result) {
                    // A non-map argument makes this cast throw, which offMain turns into a channel
                    // error. A missing "tag" or "message" becomes the text "null". The last flag
                    // is false only when tag equals the literal "выгрузка".
                    val args = call.arguments as Map<*, *>
                    NotifJournal.add(
                        context,
                        args["tag"].toString(),
                        args["message"].toString(),
                        args["tag"] != "выгрузка",
                    )
                    true
                }
            }
            "readNotificationJournal" -> offMain(result) { NotifJournal.read(context) }
            "shareNotificationJournal" -> offMain(result) {
                // mkdirs is harmless when the folder already exists.
                val directory = File(context.cacheDir, "notification-export").also(File::mkdirs)
                // The millisecond timestamp keeps repeated exports from overwriting each other.
                val file = File(directory, "notification-journal-${System.currentTimeMillis()}.txt")
                NotificationDeliveryStore.atomicWrite(file, call.arguments as? String ?: "")
                // The authority is the package name plus ".fileprovider", so the file must lie
                // under a path that provider shares.
                val uri = FileProvider.getUriForFile(
                    context, context.packageName + ".fileprovider", file,
                )
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The chooser is started on the main thread, while true is returned to Dart
                // without waiting for it to appear.
                main.post {
                    context.startActivity(
                        Intent.createChooser(send, "Журнал уведомлений")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
                true
            }
            "takeNativeNotificationJournal" -> offMain(result) { NotifJournal.takePending(context) }
            "acknowledgeNativeNotificationJournal" -> offMain(result) {
                NotifJournal.acknowledgePending(context, call.arguments as? String ?: "")
            }
            "noteBidHandled" -> offMain(result) {
                // A missing "id" makes !! throw, which comes back to Dart as an error. A missing
                // "reason" becomes "".
                AlarmCore.noteBidHandled(context, call.argument<String>("id")!!, call.argument<String>("reason") ?: "")
                true
            }
            "claimNotificationReceipt" -> offMain(result) {
                ReceiptDeliveryGate.claim(context, call.argument<String>("key")!!)
            }
            "finishNotificationReceipt" -> offMain(result) {
                // "key" and "token" are required, and a missing one fails the call with an error.
                // accepted is true only when the argument is exactly true, so null or absent gives
                // false.
                ReceiptDeliveryGate.finish(context, call.argument<String>("key")!!,
                    call.argument<String>("token")!!, call.argument<Boolean>("accepted") == true)
            }
            "notificationJournalStatus" -> offMain(result) { NotifJournal.status(context) }
            "notificationDiagnostics" -> offMain(result) { NotificationDiagnostics.snapshot(context) }
            "clearNotificationJournal" -> offMain(result) { NotifJournal.clear(context); true }
            "reconcileDistributions" -> offMain(result) {
                val args = call.arguments as Map<*, *>
                // A missing "snapshot" or "live" list makes the cast throw, and non-String entries
                // are dropped. complete is true only when "mine" is exactly true. For example,
                // {"snapshot": ["a", 1], "mine": null, "live": ["b"]} reconciles ["a"] with
                // complete false and activeMine {"b"}.
                val snapshot = (args["snapshot"] as List<*>).filterIsInstance<String>()
                val complete = args["mine"] == true
                val activeMine = (args["live"] as List<*>).filterIsInstance<String>().toSet()
                AlarmCore.reconcileDistributions(context, snapshot, complete, activeMine)
            }
            else -> result.notImplemented()
        }
    }
}
