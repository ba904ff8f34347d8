/*
 * Handles each OneSignal push natively: it journals the arrival, suppresses the SDK's own display
 * and builds a JSON payload from the additional data. Depending on mObjectType, the push is stored
 * as an incoming signal, gets a native receipt, and then becomes a MainActivity service command,
 * an info notification or an alarm for AlarmCore. Commands, motivation and diagnostics are skipped
 * when AlarmCore.hasSeen reports the push id. A state snapshot is journaled off the main thread
 * afterwards.
 */
package pw.ellerix.mrm_master

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.onesignal.notifications.INotificationReceivedEvent
import com.onesignal.notifications.INotificationServiceExtension
import org.json.JSONObject
import pw.ellerix.mrm_alarm.AlarmCore
import pw.ellerix.mrm_alarm.NotifJournal
import pw.ellerix.mrm_alarm.NotificationDiagnostics
import pw.ellerix.mrm_alarm.TestNotificationPolicy

/**
 * Нативный обработчик push-уведомлений OneSignal.
 */
class MrmNotificationServiceExtension : INotificationServiceExtension {
    companion object {
        private const val INFO_CHANNEL = "mrm_info"
        /**
         * Twelve hours (12 × 60 × 60 × 1000 = 43,200,000 ms), after which the system removes an
         * info notification.
         */
        private const val INFO_TIMEOUT_MS = 43_200_000L
        private const val TYPE_REPORT_POSITION = "ReportPosition"
        private const val TYPE_CLEAR_CACHE = "ClearCache"
        private const val TYPE_USER_BLOCKED = "UserBlocked"
        private const val SUPPRESS_AUTO_ALARMS_FOR_TESTING = false
        private const val TYPE_TOP_SUM_MOTIVATION = "TopSumMotivation"
        private const val TYPE_PUSH_DIAGNOSTICS = "PushDiagnostics"
    }

    override fun onNotificationReceived(event: INotificationReceivedEvent) {
        val context = event.context
        if (TestNotificationPolicy.isSilent(context)) {
            // В тестовых сборках системный показ OneSignal подавляется.
            event.preventDefault()
        }
        try {
            val notif = event.notification
            val additionalData = notif.additionalData
            // optString yields an empty string for a missing key, and orEmpty covers null
            // additional data, so these three values are never null. An absent mPushId is
            // journaled as missingPushId=true.
            val pushId = additionalData?.optString("mPushId").orEmpty()
            val mType = additionalData?.optString("mObjectType").orEmpty()
            val mObjId = additionalData?.optString("mObjectId").orEmpty()
            val sdkNotificationId = notif.notificationId
            NotifJournal.add(
                context,
                "OneSignal",
                "received pushRef=${NotificationDiagnostics.ref(pushId)} " +
                    "sdkRef=${NotificationDiagnostics.ref(sdkNotificationId)} provider=onesignal " +
                    "type=$mType object=$mObjId missingPushId=${pushId.isEmpty()}",
            )

            val title = notif.title?.takeIf { it.isNotEmpty() } ?: "МРМ"
            val body = notif.body.orEmpty()

            // Показом уведомления управляет приложение, а не OneSignal.
            event.preventDefault()
            NotifJournal.add(
                context, "пуш",
                "$pushId: OneSignal (${mType.ifEmpty { "-" }}, объект ${mObjId.ifEmpty { "-" }})",
            )
            val payload = JSONObject()
                .put("source", "onesignal-native")
                .put("type", mType)
                .put("id", mObjId)
                .put("pushId", pushId)
                .put("title", title)
                .put("body", body)
            // Группа передаётся как есть; если её не удалось разобрать, передаётся маркер неполной группы.
            if (additionalData != null && additionalData.has("NotificationGroup")) {
                // optJSONObject returns null when the value is not a JSON object, for example a
                // string or JSON null, so such a group becomes the schemaVersion -1 marker.
                payload.put(
                    "group",
                    additionalData.optJSONObject("NotificationGroup")
                        ?: JSONObject().put("schemaVersion", -1).put("complete", false),
                )
            }
            // optLong gives 0 for a missing or unparsable value, and non-positive times are
            // dropped, so eventTimeMs reaches the payload only as a positive number.
            additionalData?.optLong("eventTimeMs")
                ?.takeIf { it > 0L }
                ?.let { payload.put("eventTimeMs", it) }
            // Only these three types are service commands, which go to MainActivity instead of
            // being shown.
            val isOperational = mType == TYPE_REPORT_POSITION ||
                mType == TYPE_CLEAR_CACHE ||
                mType == TYPE_USER_BLOCKED
            // Служебные команды, мотивация и диагностика не сохраняются как входящие сигналы.
            if (
                !isOperational &&
                mType != TYPE_TOP_SUM_MOTIVATION &&
                mType != TYPE_PUSH_DIAGNOSTICS
            ) {
                AlarmCore.persistIncoming(context, payload.toString())
            }
            // Для всех push, кроме диагностики, ставится в очередь нативное подтверждение получения.
            if (mType != TYPE_PUSH_DIAGNOSTICS) {
                // The scheduler runs only when appendReceipt reports the receipt was queued. The
                // journal line records either outcome with action=0.
                val receiptQueued = NativePushStore.appendReceipt(context, pushId)
                if (receiptQueued) NativeReceiptScheduler.schedule(context)
                NotifJournal.add(context, "реакция", "$pushId: native receipt ${if (receiptQueued) "queued" else "not queued"} action=0")
            }
            // Повторно доставленные служебные команды, мотивация и диагностика не обрабатываются.
            if ((isOperational || mType == TYPE_TOP_SUM_MOTIVATION || mType == TYPE_PUSH_DIAGNOSTICS) && AlarmCore.hasSeen(context, pushId)) return
            // ReportPosition and the two commands below take the same steps: queue the type as
            // pending, notify MainActivity, then finish the push.
            if (mType == TYPE_REPORT_POSITION) {
                NativePushStore.appendPending(context, mType)
                MainActivity.notifyServiceCommand(mType)
                AlarmCore.finishIncoming(context, pushId)
                return
            }
            if (mType == TYPE_CLEAR_CACHE || mType == TYPE_USER_BLOCKED) {
                NativePushStore.appendPending(context, mType)
                MainActivity.notifyServiceCommand(mType)
                AlarmCore.finishIncoming(context, pushId)
                return
            }

            // Both flags default to true, so notifications are shown until the settings are
            // written.
            val prefs = context.getSharedPreferences("mrm_notify", Context.MODE_PRIVATE)
            // Общий выключатель уведомлений и отдельный выключатель мотивации.
            val notificationsEnabled = prefs.getBoolean("enabled", true)
            val motivationEnabled = prefs.getBoolean("motivation", true)
            // For example, enabled=true with motivation=false suppresses only TopSumMotivation,
            // while enabled=false suppresses diagnostics, motivation and alarms alike.
            if (!notificationsEnabled || (mType == TYPE_TOP_SUM_MOTIVATION && !motivationEnabled)) {
                NotifJournal.add(context, "пуш", "$pushId: suppressed reasonCode=notification_settings frame=false")
                AlarmCore.finishIncoming(context, pushId)
                return
            }

            if (mType == TYPE_PUSH_DIAGNOSTICS) {
                showInfoNotification(context, payload.toString(), title, body)
                AlarmCore.finishIncoming(context, pushId)
                NotifJournal.add(
                    context,
                    "Проверка пуша",
                    "real push received pushRef=${NotificationDiagnostics.ref(pushId)} " +
                        "provider=onesignal display_requested=true",
                )
                return
            }
            if (mType == TYPE_TOP_SUM_MOTIVATION) {
                showInfoNotification(context, payload.toString(), title, body)
                AlarmCore.finishIncoming(context, pushId)
                NotifJournal.add(context, "пуш", "$pushId: display_requested (мотивашка)")
                return
            }
            // Every remaining type is treated as an alarm, and only the queued state starts
            // AlarmCore.launch. The journal notes that visible content is left to Flutter.
            val state = AlarmCore.acceptIncoming(context, payload.toString())
            if (state == "queued") AlarmCore.launch(context)
            NotifJournal.add(context, "пуш", "$pushId: state=$state; visible content must be confirmed by Flutter")
        } catch (e: Throwable) {
            // Catching Throwable keeps any failure inside this method and leaves a journal line
            // with the exception class and message.
            NotifJournal.add(context, "OneSignal", "processing failed: ${e.javaClass.simpleName}: ${e.message}")
        } finally {
            // После каждого push в журнал записывается снимок состояния.
            AlarmCore.offMainThread { journalSnapshot(context) }
        }
    }

    /**
     * A failing snapshot still produces a journal entry, naming the exception class instead of the
     * state.
     */
    private fun journalSnapshot(context: Context) {
        NotifJournal.add(
            context,
            "состояние",
            runCatching { NotificationDiagnostics.snapshot(context) }
                .fold(onSuccess = { it }, onFailure = { "snapshot failed: ${it.javaClass.simpleName}" }),
        )
    }

    /**
     * Returns null when the package has no launch intent, which leaves the notification without a
     * tap action. FLAG_UPDATE_CURRENT refreshes the extras of a pending intent with the same
     * request code.
     */
    private fun activityIntent(context: Context, payload: String, requestCode: Int): PendingIntent? {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
        intent.putExtra(MainActivity.EXTRA_PUSH_PAYLOAD, payload)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun showInfoNotification(context: Context, payload: String, title: String, body: String) {
        // Masking with Int.MAX_VALUE clears the sign bit, so the hash is non-negative; for
        // example, -5 becomes 2147483643. The value serves as both the notification id and the
        // request code, so an identical payload replaces the earlier notification.
        val requestCode = payload.hashCode() and Int.MAX_VALUE
        val notification = NotificationCompat.Builder(context, ensureInfoChannel(context))
            .setSilent(TestNotificationPolicy.isSilent(context))
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setTimeoutAfter(INFO_TIMEOUT_MS)
            .setContentIntent(activityIntent(context, payload, requestCode))
            .build()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(requestCode, notification)
    }

    /**
     * Yields mrm_info, or mrm_info_test_silent in silent builds. Below Android O there are no
     * channels, and from O on the channel is created only if it does not exist yet.
     */
    private fun ensureInfoChannel(context: Context): String {
        val channelId = TestNotificationPolicy.channel(context, INFO_CHANNEL)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return channelId
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(
                NotificationChannel(channelId, "Уведомления МРМ", NotificationManager.IMPORTANCE_DEFAULT).apply {
                    description = "Информационные уведомления МРМ (без будильника)"
                    if (TestNotificationPolicy.isSilent(context)) {
                        setSound(null, null)
                        enableVibration(false)
                    }
                }
            )
        }
        return channelId
    }

}
