/*
 * Connects a Flutter UI to Android services through method channels and one event channel, all
 * registered in configureFlutterEngine. The channels cover push-service migration, phone and SIP
 * calls, app self-update, notification preferences and sounds, and device metrics. Requests that
 * need a permission prompt or a system picker park their MethodChannel.Result in a pending field,
 * and onRequestPermissionsResult or onActivityResult answers it later; each pending slot holds one
 * request at a time. Large file copies run on plain threads and post their answers back with
 * runOnUiThread. Push-tap payloads from intents are kept in a companion field and sent to Dart
 * over the notify_prefs channel.
 */
package pw.ellerix.mrm_master

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.KeyEvent
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject
import pw.ellerix.mrm_alarm.AlarmCore
import pw.ellerix.mrm_alarm.AlarmSiren
import pw.ellerix.mrm_alarm.NotifJournal
import pw.ellerix.mrm_alarm.TestNotificationPolicy

class MainActivity : FlutterActivity() {
    /**
     * These channel names must match the names the Dart side opens, character for character, or
     * its calls never reach these handlers.
     */
    private val phoneChannel = "pw.ellerix.mrm/phone"
    private val updateChannel = "pw.ellerix.mrm/update"
    private val notifyPrefsChannel = "pw.ellerix.mrm/notify_prefs"
    private val sipChannel = "pw.ellerix.mrm/sip"
    private val sipEventsChannel = "pw.ellerix.mrm/sip_events"
    private val metricsChannel = "pw.ellerix.mrm/metrics"
    /**
     * Kept so that code outside the handler, namely consumePushIntent and notifyServiceCommand,
     * can call into Dart. It is null until configureFlutterEngine runs and again after
     * cleanUpFlutterEngine, so every user reads it null-safely.
     */
    private var notifyPrefsMethodChannel: MethodChannel? = null
    /**
     * At most one preview is held; previewSound stops the previous one before it assigns a new
     * one.
     */
    private var previewRingtone: Ringtone? = null
    private var sipBridge: SipBridge? = null
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings, and Dispatchers.Main lets
     * coroutines answer MethodChannel results directly. cleanUpFlutterEngine cancels the whole
     * scope.
     */
    private val pushScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Set when a restart is requested or a test fixture is seeded. Only a successful
     * restartPushIfReady clears it.
     */
    private var pushRestartPending = false
    /**
     * While true, "prepare" calls are refused with an error so they cannot run before the fixture
     * restart has completed.
     */
    private var pushFixturePending = false

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Recorded first so that notifyServiceCommand can find this activity. Until
        // notifyPrefsMethodChannel is assigned further down, its null-safe call does nothing.
        activeActivity = WeakReference(this)
        // "state" is answered synchronously. "prepare" runs in pushScope and answers when the
        // suspending call finishes. "restart" answers at once and then posts a 300 ms delayed
        // restartPushIfReady. The outer catch turns any synchronous throw into an onesignal_app
        // error.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, OneSignalAppMigration.CHANNEL).setMethodCallHandler { call, result ->
            try {
                when (call.method) {
                    "state" -> result.success(OneSignalAppMigration.state(this, call.argument<String>("phone")))
                    "prepare" -> {
                        // Throwing here lands in the outer catch, so Dart receives an error rather
                        // than a hanging call.
                        if (pushFixturePending) throw IllegalStateException("Test fixture is restarting")
                        // A missing appId makes requireNotNull throw IllegalArgumentException,
                        // which the outer catch reports to Dart.
                        val appId = requireNotNull(call.argument<String>("appId"))
                        // The outer try has already returned by the time this coroutine runs, so
                        // the coroutine needs its own catch to make sure result is always
                        // answered.
                        pushScope.launch {
                            try { result.success(OneSignalAppMigration.prepare(this@MainActivity, appId)) }
                            catch (error: Exception) { result.error("onesignal_app", error.message, null) }
                        }
                    }
                    "restart" -> { pushRestartPending = true; result.success(null); window.decorView.postDelayed({ restartPushIfReady() }, 300) }
                    else -> result.notImplemented()
                }
            } catch (error: Exception) { result.error("onesignal_app", error.message, null) }
        }
        // Канал «позвонить» из Dart
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, phoneChannel)
            .setMethodCallHandler { call, result ->
                if (call.method == "call") {
                    // A missing argument becomes the empty string, which handleCall rejects as
                    // no_number.
                    handleCall(call.argument<String>("number") ?: "", result)
                } else {
                    result.notImplemented()
                }
            }
        // SIP-звонок из приложения: события идут через EventChannel, команды — через MethodChannel
        val sipBridge = SipBridge(this)
        // Stored in a field so that the SIP method handler, the permission callback and
        // cleanUpFlutterEngine all reach the same instance.
        this.sipBridge = sipBridge
        // The same SipBridge object serves as the stream handler for events and, below, as the
        // handler for commands.
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, sipEventsChannel)
            .setStreamHandler(sipBridge)
        // Every call except an unpermitted "start" goes straight to the bridge. The lambda reads
        // the field rather than the local variable, so once cleanup has nulled it, calls get
        // sip_unavailable.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, sipChannel)
            .setMethodCallHandler { call, result ->
                // Перед стартом SIP нужно разрешение RECORD_AUDIO
                if (call.method == "start" && !hasRecordAudioPermission()) {
                    // Only one start may wait for the prompt. Overwriting pendingSipResult would
                    // leave the first caller's result unanswered forever, so the second call is
                    // rejected instead.
                    if (pendingSipStart != null) {
                        result.error("permission_pending", "Уже ожидается разрешение микрофона", null)
                        return@setMethodCallHandler
                    }
                    // onRequestPermissionsResult reads and clears this pair and, if access is
                    // granted, replays the same MethodCall into the bridge.
                    pendingSipStart = call
                    pendingSipResult = result
                    // The request code SIP_MIC_PERMISSION_REQUEST routes the user's answer to the
                    // SIP branch of onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(
                        this, arrayOf(Manifest.permission.RECORD_AUDIO), SIP_MIC_PERMISSION_REQUEST
                    )
                } else this.sipBridge?.handle(call, result)
                    ?: result.error("sip_unavailable", "SIP-модуль не создан", null)
            }
        // Самообновление: проверка, сохранение и установка APK
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, updateChannel)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "getVersionCode" -> result.success(currentVersionCode())
                    "canInstallPackages" -> result.success(canInstallPackages())
                    "getApkDir" -> result.success(apkDir().absolutePath)
                    "getUpdateBits" -> result.success(updateBits())
                    "validateUpdateApk" -> {
                        // Any failed check throws, and its message reaches Dart as invalid_apk.
                        // Numbers are read as Number because the Flutter codec sends a Dart int as
                        // either Integer or Long, depending on its size.
                        try {
                            // downloadOnly is true only when Dart passes a literal true. A null or
                            // false value keeps the no-downgrade check active.
                            validateUpdateApk(
                                call.argument<String>("path"),
                                call.argument<Number>("versionCode")?.toLong(),
                                call.argument<Number>("bits")?.toInt(),
                                call.argument<Boolean>("downloadOnly") == true,
                            )
                            result.success(null)
                        } catch (error: Exception) {
                            result.error("invalid_apk", error.message, null)
                        }
                    }
                    "getInstalledBuildInfo" -> {
                        // Reads the build manifest bundled in this app's own assets and returns
                        // every top-level key as a map entry.
                        val info = assets.open("build-info.json").bufferedReader().use { JSONObject(it.readText()) }
                        // JSONObject.NULL отдаём в Dart как null
                        result.success(
                            info.keys().asSequence().associateWith { key -> info.get(key).takeIf { it != JSONObject.NULL } },
                        )
                    }
                    "requestInstallPermission" -> {
                        // This only opens system settings. The success reply does not mean the
                        // user granted anything, so Dart has to re-check canInstallPackages.
                        requestInstallPermission()
                        result.success(null)
                    }
                    "installApk" -> installApk(call.argument<String>("path"), result)
                    "saveApkToDownloads" -> saveApkToDownloads(
                        call.argument<String>("path"), call.argument<String>("name"), result,
                    )
                    "showSavedApk", "shareSavedApk" -> {
                        // Both methods share the same URI validation; only the action taken
                        // afterwards differs.
                        try {
                            // Принимаем только content uri, который ещё можно открыть
                            val rawUri = Uri.parse(call.argument<String>("uri").orEmpty())
                            // Plain file paths and any non-content scheme are refused before
                            // anything is opened.
                            if (rawUri.scheme != "content") throw IllegalArgumentException("Неверный адрес сохранённого APK")
                            // Opening a read descriptor proves the entry still exists and is
                            // readable. The empty use block closes it at once, and a null return
                            // turns into the not-found error.
                            contentResolver.openFileDescriptor(rawUri, "r")?.use {}
                                ?: throw IllegalStateException("Сохранённый APK не найден")
                            // For sharing, the URI goes in both EXTRA_STREAM and ClipData, so the
                            // read-grant flag covers it for the receiving app.
                            if (call.method == "shareSavedApk") {
                                val share = Intent(Intent.ACTION_SEND).apply {
                                    type = "application/vnd.android.package-archive"
                                    putExtra(Intent.EXTRA_STREAM, rawUri)
                                    clipData = ClipData.newRawUri("APK", rawUri)
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                }
                                // The chooser lets the user pick the target app; the result is
                                // reported to Dart before the user chooses.
                                startActivity(Intent.createChooser(share, "Сохранённый APK"))
                            } else {
                                // MediaStore uri переводим в document uri; не вышло — открываем папку Download
                                val openedUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                                    rawUri.authority == MediaStore.AUTHORITY
                                ) {
                                    // runCatching turns any failure of getDocumentUri into null,
                                    // which selects the Download-folder fallback.
                                    runCatching {
                                        MediaStore.getDocumentUri(this@MainActivity, rawUri)
                                    }.getOrNull() ?: DocumentsContract.buildDocumentUri(
                                        "com.android.externalstorage.documents",
                                        "primary:${Environment.DIRECTORY_DOWNLOADS}",
                                    )
                                } else rawUri
                                // The picker is opened only so the user can see where the file is.
                                // EXTRA_INITIAL_URI is a starting-location hint, and
                                // onActivityResult ignores REQ_APK_BROWSE.
                                val open = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                                    addCategory(Intent.CATEGORY_OPENABLE)
                                    type = "*/*"
                                    putExtra(DocumentsContract.EXTRA_INITIAL_URI, openedUri)
                                }
                                startActivityForResult(open, REQ_APK_BROWSE)
                            }
                            // Success means the system activity was started, not that the user did
                            // anything in it.
                            result.success(null)
                        } catch (error: Exception) {
                            result.error("saved_apk_unavailable", error.message, null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
        // Настройки уведомлений → SharedPreferences
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, notifyPrefsChannel)
        // Kept so native code can later invoke pushTap and serviceCommand on this same channel.
        notifyPrefsMethodChannel = channel
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "setFlags" -> {
                    // commit() — синхронная запись
                    val scope = call.argument<String>("receiptScope").orEmpty()
                    // Each missing argument falls back to a default. The booleans default to true,
                    // except is_leader, which defaults to false. Strings default to empty and the
                    // ints to the NotifyPrefs defaults. This is the same mrm_notify file from
                    // which copyPickedSound reads sound_uri.
                    getSharedPreferences("mrm_notify", MODE_PRIVATE).edit()
                        .putBoolean("sound", call.argument("sound") ?: true)
                        .putBoolean("vibration", call.argument("vibration") ?: true)
                        .putString("sound_uri", call.argument("soundUri") ?: "")
                        .putInt("vibration_ms", call.argument("vibrationMs") ?: NotifyPrefs.DEFAULT_VIBRO_MS)
                        .putInt("vibration_repeat", call.argument("vibrationRepeat") ?: NotifyPrefs.DEFAULT_VIBRO_REPEAT)
                        .putBoolean("enabled", call.argument("enabled") ?: true)
                        .putBoolean("motivation", call.argument("motivation") ?: true)
                        .putBoolean("popup", call.argument("popup") ?: true)
                        .putBoolean("is_leader", call.argument("isLeader") ?: false)
                        .putString("receipt_scope", scope)
                        .putString("receipt_phone", call.argument("receiptPhone") ?: "")
                        .commit()
                    // Replying after commit() returns means the values are already written when
                    // Dart's await completes.
                    result.success(null)
                }
                "listAlarmSounds" -> result.success(listAlarmSounds())
                "previewSound" -> {
                    // An empty or missing uri selects the bundled mrm_alarm sound inside
                    // previewSound.
                    previewSound(call.argument<String>("uri") ?: "")
                    result.success(null)
                }
                "stopPreview" -> {
                    stopPreview()
                    result.success(null)
                }
                "pickSoundFile" -> pickSoundFile(result)
                // Холодный старт тапом по пушу: тап мог прийти раньше канала
                "takeLaunchPayload" -> {
                    // A one-shot read: the stored payload is returned and then cleared, so a
                    // second call gets null.
                    result.success(pendingPushPayload)
                    pendingPushPayload = null
                }
                else -> result.notImplemented()
            }
        }
        // Метрики устройства
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, metricsChannel)
            .setMethodCallHandler { call, result ->
                if (call.method == "collect") {
                    // Always answers with a full map; each unavailable metric carries its fallback
                    // value instead of an error.
                    result.success(collectDeviceMetrics())
                } else {
                    result.notImplemented()
                }
            }
    }

    /** Метрики устройства. */
    private fun collectDeviceMetrics(): Map<String, Any> {
        // Every metric has its own try, so one failing source only puts -1, "" or false under its
        // key and leaves the others intact.
        val out = HashMap<String, Any>()
        // Заряд батареи, %
        out["batteryCharge"] = try {
            (getSystemService(BATTERY_SERVICE) as? BatteryManager)
                ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
        } catch (_: Throwable) { -1 }
        // Статус батареи — константа BatteryManager, API 26+
        out["batteryStatus"] = try {
            // BATTERY_PROPERTY_STATUS is queried only on API 26+; older devices report -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                (getSystemService(BATTERY_SERVICE) as? BatteryManager)
                    ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS) ?: -1
            } else -1
        } catch (_: Throwable) { -1 }
        // Свободная память JVM, байт, int
        out["freeMemory"] = try {
            // freeMemory() is a Long; values outside the Int range are sent as -1 so Dart always
            // receives a 32-bit value. For example, 3,000,000,000 bytes becomes -1.
            val free = Runtime.getRuntime().freeMemory()
            if (free in 0L..Int.MAX_VALUE.toLong()) free.toInt() else -1
        } catch (_: Throwable) { -1 }
        // Кол-во процессорных ядер
        out["cores"] = try { Runtime.getRuntime().availableProcessors() } catch (_: Throwable) { -1 }
        // Название сети сотового оператора
        out["operator"] = try {
            (getSystemService(TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperatorName ?: ""
        } catch (_: Throwable) { "" }
        // RSSI текущего Wi‑Fi, дБм
        out["wifiRssi"] = try {
            // WifiManager is taken from applicationContext rather than the activity, so the
            // service is not tied to this activity instance.
            val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            // A missing manager or missing connection info both give -1.
            wm?.connectionInfo?.rssi ?: -1
        } catch (_: Throwable) { -1 }
        // Уровень сигнала первой соты, дБм — только API 30+ и с разрешением на геолокацию
        out["gsmDbm"] = try {
            // getCellSignalStrength on CellInfo exists only from API 30, and allCellInfo needs
            // fine location. Only the first reported cell is used, and an empty list gives -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(
                    this, Manifest.permission.ACCESS_FINE_LOCATION,
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                (getSystemService(TELEPHONY_SERVICE) as? TelephonyManager)
                    ?.allCellInfo?.firstOrNull()?.cellSignalStrength?.dbm ?: -1
            } else -1
        } catch (_: Throwable) { -1 }
        // Сводка прав
        out["permissions"] = collectPermissionFlags()
        return out
    }

    /** Флаги выданных прав. */
    private fun collectPermissionFlags(): Map<String, Boolean> {
        // A local helper: a failed permission check counts as not granted.
        fun granted(perm: String) = try {
            ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED
        } catch (_: Throwable) { false }
        val flags = HashMap<String, Boolean>()
        // The hard cast and the call sit inside the try, so any failure reports notifications as
        // disabled.
        flags["notifications"] = try {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled()
        } catch (_: Throwable) { false }
        flags["geolocation"] = granted(Manifest.permission.ACCESS_FINE_LOCATION)
        flags["audioRecording"] = granted(Manifest.permission.RECORD_AUDIO)
        // Reports whether this app may draw over other apps; any exception counts as false.
        flags["overlay"] = try { Settings.canDrawOverlays(this) } catch (_: Throwable) { false }
        // True when the app is exempt from battery optimizations; any exception counts as false.
        flags["batteryUnrestricted"] = try {
            (getSystemService(POWER_SERVICE) as PowerManager)
                .isIgnoringBatteryOptimizations(packageName)
        } catch (_: Throwable) { false }
        // Reuses the same check as the update channel's canInstallPackages.
        flags["installPackages"] = try { canInstallPackages() } catch (_: Throwable) { false }
        return flags
    }

    /** Звуки будильника и уведомлений устройства: {title, uri} */
    private fun listAlarmSounds(): List<Map<String, String>> {
        // The output is ordered alarm sounds first, then notification sounds. seen holds URI
        // strings, so a sound listed under both types appears once, with the title from its first
        // occurrence.
        val out = ArrayList<Map<String, String>>()
        val seen = HashSet<String>()
        // Сначала будильники, затем уведомления; повторяющиеся uri пропускаем
        listOf(RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_NOTIFICATION)
            .forEach { type ->
                try {
                    // A fresh manager is made for each type because setType must be called before
                    // the cursor is read.
                    val mgr = RingtoneManager(this)
                    mgr.setType(type)
                    val cursor = mgr.cursor
                    while (cursor.moveToNext()) {
                        // Rows with a null title or null URI are skipped via continue rather than
                        // stopping the loop.
                        val title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX) ?: continue
                        val uri = mgr.getRingtoneUri(cursor.position)?.toString() ?: continue
                        // HashSet.add returns false for a URI already present, so duplicates are
                        // never added.
                        if (seen.add(uri)) out.add(mapOf("title" to title, "uri" to uri))
                    }
                } catch (_: Throwable) { /* источник звуков недоступен */ }
            }
        return out
    }

    /** Превью звука с атрибутами будильника (USAGE_ALARM).
     *  Пустой uri — встроенный звук mrm_alarm. */
    private fun previewSound(uri: String) {
        // Any running preview stops first, so two previews never overlap, and silent mode still
        // stops the old one.
        stopPreview()
        // When TestNotificationPolicy.isSilent returns true, nothing plays after the stop above.
        if (TestNotificationPolicy.isSilent(this)) return
        // An empty uri maps to the raw resource mrm_alarm packaged with this app, addressed by an
        // android.resource URI.
        val parsed = if (uri.isNotEmpty()) Uri.parse(uri)
            else Uri.parse("android.resource://$packageName/raw/mrm_alarm")
        try {
            // getRingtone может вернуть null — тогда превью нет
            previewRingtone = RingtoneManager.getRingtone(this, parsed)?.apply {
                audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                play()
            }
        } catch (_: Throwable) { /* файл недоступен — не страшно, тишина */ }
    }

    /**
     * Stop errors are swallowed, and the field is cleared in every case so a broken Ringtone is
     * not kept.
     */
    private fun stopPreview() {
        try { previewRingtone?.stop() } catch (_: Throwable) { /* уже умер */ }
        previewRingtone = null
    }

    /** Клавиши громкости глушат звучащую сирену и пишут отметку в журнал.
     *  Без сирены — штатное управление громкостью. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Covers volume down, volume up and mute.
        val isVolume = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
        // Keys are intercepted only while AlarmSiren.isActive(). Returning true consumes the key
        // press, so the volume level does not change when the key silences the siren.
        if (isVolume && AlarmSiren.isActive()) {
            NotifJournal.add(
                this, "сирена",
                "заглушена клавишей громкости (основной экран)",
            )
            AlarmSiren.stop()
            return true
        }
        // Without an active siren, keys fall through to normal handling, including ordinary volume
        // changes.
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        // A running preview stops whenever the activity leaves the foreground.
        stopPreview()
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Cancelling the scope drops any "prepare" coroutine still running.
        pushScope.cancel()
        sipBridge?.dispose()
        // Nulling the field makes later SIP calls and permission replays answer sip_unavailable.
        sipBridge = null
        super.cleanUpFlutterEngine(flutterEngine)
        // Cleared after super, so any later push intent only stores its payload for
        // takeLaunchPayload.
        notifyPrefsMethodChannel = null
    }

    /** Выбор своего файла звука через системный пикер (SAF). */
    private fun pickSoundFile(result: MethodChannel.Result) {
        // Only one picker can be open at a time. A second request gets null immediately rather
        // than replacing the pending result.
        if (pendingSoundPickResult != null) { result.success(null); return }
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "audio/*"
        }
        try {
            // Set before launching so onActivityResult can find it, and reset in the catch when no
            // activity can handle the intent.
            pendingSoundPickResult = result
            startActivityForResult(intent, REQ_PICK_SOUND)
        } catch (_: Throwable) {
            pendingSoundPickResult = null
            result.success(null)   // нет файлового менеджера
        }
    }

    /** Копирование выбранного звука в приватную папку приложения;
     *  размер ограничен MAX_SOUND_BYTES. Вызывается с рабочего потока. */
    private fun copyPickedSound(src: Uri): Map<String, String>? {
        // Declared outside the try so the catch can delete a partly written file.
        var dst: File? = null
        return try {
            // querySize returns 0 when the provider gives no size, so unknown sizes pass this
            // pre-check and are caught by the check after copying. For example, a reported 25 MB
            // exceeds the 20 MB limit and is rejected before any copying.
            if (querySize(src) > MAX_SOUND_BYTES) return mapOf("error" to "too_big")
            val dir = File(filesDir, "alarm_sound").apply { mkdirs() }
            // The millisecond timestamp gives each copy a distinct name inside alarm_sound.
            dst = File(dir, "custom_${System.currentTimeMillis()}")
            // A null stream makes !! throw, which ends in the catch and a null return.
            contentResolver.openInputStream(src)!!.use { input ->
                FileOutputStream(dst).use { input.copyTo(it) }
            }
            // Повторная проверка по факту: провайдер мог не сообщить размер
            if (dst.length() > MAX_SOUND_BYTES) { dst.delete(); return mapOf("error" to "too_big") }
            // Чистим свои файлы, кроме нового и выбранного в настройках
            val current = getSharedPreferences("mrm_notify", MODE_PRIVATE)
                .getString("sound_uri", "") ?: ""
            // Keeps only the new file and the one currently saved as sound_uri, compared by
            // file-URI string. With custom_100 saved and custom_200 new, both survive and every
            // other file is deleted.
            dir.listFiles()?.forEach { f ->
                if (f != dst && Uri.fromFile(f).toString() != current) f.delete()
            }
            // The title comes from the provider's display name, with a fixed fallback. The uri is
            // a file URI to the private copy, the form setFlags later stores as sound_uri.
            mapOf(
                "title" to (queryDisplayName(src) ?: "Свой файл"),
                "uri" to Uri.fromFile(dst).toString(),
            )
        } catch (_: Throwable) {
            try { dst?.delete() } catch (_: Throwable) { }   // не оставляем полуфайл от прерванного чтения
            null
        }
    }

    /**
     * Returns 0 when the query fails, returns no row or has a null SIZE column; callers treat 0 as
     * unknown.
     */
    private fun querySize(uri: Uri): Long = try {
        contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
            ?.use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else 0L } ?: 0L
    } catch (_: Throwable) { 0L }

    /**
     * Returns null when the query fails or is empty; the caller then uses its fallback title.
     */
    private fun queryDisplayName(uri: Uri): String? = try {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    } catch (_: Throwable) { null }

    /**
     * The APK browse picker is shown only for viewing, so its result is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQ_APK_BROWSE) return
        // The REQ_PICK_SOUND code serves two flows. A waiting pre-API-29 APK export is checked
        // first and takes priority over a sound pick.
        if (requestCode == REQ_PICK_SOUND) {
            // Этот же код запроса использует экспорт APK до API 29
            val export = pendingApkExport
            if (export != null) {
                // Cleared before the async work so a new export can be started while this one
                // finishes.
                pendingApkExport = null
                val target = if (resultCode == Activity.RESULT_OK) data?.data else null
                // A cancelled dialog or missing URI answers success(null), which Dart sees as
                // nothing saved.
                if (target == null) { export.third.success(null); return }
                // copyApkToUri validates the APK again and copies it, then savedApkDetails reads
                // back the provider's name and a local path.
                Thread {
                    try {
                        copyApkToUri(export.first, target)
                        val saved = savedApkDetails(target, export.second, "Папка, выбранная при сохранении")
                        runOnUiThread { export.third.success(saved) }
                    } catch (error: Exception) {
                        // On failure, the document the user just created is deleted so no
                        // incomplete APK remains; errors from that delete are ignored.
                        runCatching { contentResolver.delete(target, null, null) }
                        runOnUiThread { export.third.error("export_failed", error.message, null) }
                    }
                }.start()
                return
            }
            // The pending result is taken and cleared before the null checks, so the picker slot
            // is free again whatever the outcome.
            val pending = pendingSoundPickResult
            pendingSoundPickResult = null
            val uri = if (resultCode == Activity.RESULT_OK) data?.data else null
            if (pending == null) return
            if (uri == null) { pending.success(null); return }
            // Копирование файла может быть тяжёлым — на рабочем потоке,
            // главный поток не блокируем
            Thread {
                // The copy runs off the main thread; only the reply is posted back. null answers
                // success(null), too_big becomes a TOO_BIG error, and any other map is returned to
                // Dart.
                val copied = copyPickedSound(uri)
                runOnUiThread {
                    if (copied == null) { pending.success(null); return@runOnUiThread }
                    if (copied["error"] == "too_big") {
                        pending.error("TOO_BIG", "файл больше лимита", null)
                        return@runOnUiThread
                    }
                    pending.success(copied)
                }
            }.start()
            return
        }
        // Any other request code goes to FlutterActivity's own handling.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate. Its boolean sets both flags, so "prepare" is blocked until
        // a restart succeeds, and that restart is first attempted on window focus.
        pushRestartPending = OneSignalAppMigration.seedTestFixture(this, intent)
        pushFixturePending = pushRestartPending
        super.onCreate(savedInstanceState)
        // payload тапа кладём в поле; Dart может забрать его через takeLaunchPayload
        consumePushIntent(intent)
    }

    /**
     * A new intent can seed a fixture while the window already has focus, so a restart attempt is
     * posted here rather than waiting for a focus change.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (OneSignalAppMigration.seedTestFixture(this, intent)) {
            pushFixturePending = true
            pushRestartPending = true
            window.decorView.postDelayed({ restartPushIfReady() }, 300)
        }
        // Each new intent is checked for a push payload, whether or not a fixture was seeded.
        consumePushIntent(intent)
    }

    /** Отложенный перезапуск push, когда окно получило фокус. */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Every focus gain posts an attempt; it has no effect unless pushRestartPending is set.
        if (hasFocus) window.decorView.postDelayed({ restartPushIfReady() }, 300)
    }

    private fun restartPushIfReady() {
        // The pending flags are cleared only on a successful restart, so a failed attempt is
        // retried on the next focus gain or new intent.
        if (pushRestartPending && OneSignalAppMigration.restart(this)) {
            // Both flags clear together, which reopens "prepare".
            pushRestartPending = false
            pushFixturePending = false
        }
    }

    private fun consumePushIntent(intent: Intent?) {
        // Intents without the payload extra leave pendingPushPayload untouched.
        val payload = intent?.getStringExtra(EXTRA_PUSH_PAYLOAD) ?: return
        intent.removeExtra(EXTRA_PUSH_PAYLOAD)   // не доставлять повторно
        // Stored before invoking Dart, so takeLaunchPayload can still deliver it if pushTap fails
        // or has no listener yet.
        pendingPushPayload = payload
        // With a null channel, only the stored payload and the log entries remain; Dart must pull
        // it with takeLaunchPayload.
        val channel = notifyPrefsMethodChannel
        AlarmCore.diag(
            this, "consumePushIntent: payload ${payload.length} байт, " +
                "канал=${if (channel != null) "есть" else "нет"}",
        )
        NotifJournal.add(
            this, "переход",
            "приложение получило payload (канал " +
                "${if (channel == null) "нет" else "есть"})",
        )
        // The result object only logs and clears state. Nothing is retried here; the stored copy
        // serves as the fallback.
        channel?.invokeMethod("pushTap", payload, object : MethodChannel.Result {
            // Приняло Dart → payload больше не нужен
            override fun success(result: Any?) {
                // Cleared only if it is still the same payload. When a newer tap has replaced it
                // meanwhile, the newer one is kept for takeLaunchPayload.
                if (pendingPushPayload == payload) pendingPushPayload = null
                AlarmCore.diag(this@MainActivity, "consumePushIntent: pushTap принят Dart")
            }
            // Dart не принял: ошибка обработчика (payload останется в запасе)
            override fun error(code: String, message: String?, details: Any?) {
                // The payload stays in pendingPushPayload so Dart can still take it later.
                AlarmCore.diag(
                    this@MainActivity,
                    "consumePushIntent: pushTap ошибка $code — payload в запасе",
                )
                NotifJournal.add(
                    this@MainActivity, "переход", "pushTap ошибка $code — payload в запасе",
                )
            }
            // Слушателя ещё нет: payload останется в запасе
            override fun notImplemented() {
                // notImplemented means no Dart handler is registered on the channel yet; the
                // stored payload waits for takeLaunchPayload.
                AlarmCore.diag(
                    this@MainActivity,
                    "consumePushIntent: Dart не слушает — payload в запасе",
                )
                NotifJournal.add(
                    this@MainActivity, "переход",
                    "Dart ещё не слушает — payload в запасе",
                )
            }
        })
    }

    /**
     * longVersionCode exists from API 28 (P); older devices widen the int versionCode to Long.
     */
    private fun currentVersionCode(): Long {
        val info = packageManager.getPackageInfo(packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
    }

    /**
     * An app-specific external directory, created on each call if missing. validateUpdateApk
     * accepts only APKs placed directly inside it.
     */
    private fun apkDir(): File = File(getExternalFilesDir(null), "updates").apply { mkdirs() }

    /** Разрешено ли ставить APK — проверка нужна только с API 26 */
    private fun canInstallPackages(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.canRequestPackageInstalls()

    /** Открывает системные настройки — дать разрешение ставить APK */
    private fun requestInstallPermission() {
        // Below API 26 there is no per-app install permission, so nothing is opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName"))
                    .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
            )
        }
    }

    /**
     * Bits are derived from substrings of the native library path, and the order of checks
     * matters. A path containing "x86_64" gives 86, a path containing "arm64" gives 64, and
     * anything else, such as ".../lib/arm", gives 32.
     */
    private fun updateBits(): Int {
        val abi = applicationInfo.nativeLibraryDir
        return when {
            abi.contains("x86") -> 86
            abi.contains("arm64") -> 64
            else -> 32
        }
    }

    /** Проверка APK обновления до установки: каталог, пакет, подпись,
     *  номер версии, манифест сборки и нативная архитектура. */
    private fun validateUpdateApk(
        path: String?,
        expectedCode: Long?,
        expectedBits: Int?,
        downloadOnly: Boolean = false,
    ) {
        // A null or empty path fails before any file access.
        require(!path.isNullOrEmpty()) { "Путь к APK не задан" }
        // Both sides are canonicalized, which resolves ".." and symlinks. For example,
        // "updates/../x.apk" resolves outside the directory and fails the parent check.
        val parent = apkDir().canonicalFile
        val apk = File(path).canonicalFile
        require(apk.parentFile == parent) { "Неверный каталог APK" }
        // The archive and the installed package are both read with GET_SIGNATURES so their
        // signature sets are comparable. A null result means the file cannot be parsed as a
        // package.
        val archived = packageManager.getPackageArchiveInfo(
            apk.path,
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES,
        ) ?: throw IllegalArgumentException("APK повреждён")
        // The APK must carry this app's own package name.
        require(archived.packageName == packageName) { "APK другого приложения" }
        @Suppress("DEPRECATION")
        val installed = packageManager.getPackageInfo(
            packageName,
            PackageManager.GET_SIGNATURES,
        )
        @Suppress("DEPRECATION")
        val archivedSignatures = archived.signatures
        @Suppress("DEPRECATION")
        val installedSignatures = installed.signatures
        // Both signature arrays must be non-empty and must hold the same signatures, compared as
        // sets so order does not matter.
        require(
            !archivedSignatures.isNullOrEmpty() &&
                !installedSignatures.isNullOrEmpty() &&
                archivedSignatures.toSet() == installedSignatures.toSet(),
        ) { "Подпись APK отличается от установленного приложения" }
        // The APK's version code is read the same way as currentVersionCode, so the two are
        // comparable.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            archived.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            archived.versionCode.toLong()
        }
        // An install requires the APK's code to be at least the installed one; an equal code
        // passes. Export with downloadOnly skips this rule, so older builds can still be saved.
        if (!downloadOnly) {
            require(code >= currentVersionCode()) { "Для отката нужна возвратная сборка" }
        }
        // When the catalog supplied a code, it must match exactly.
        if (expectedCode != null) require(code == expectedCode) { "Номер APK не совпал с каталогом" }
        // The APK is opened as a zip to read the build-info.json packaged inside it.
        ZipFile(apk).use { zip ->
            val entry = zip.getEntry("assets/build-info.json")
                ?: throw IllegalArgumentException("В APK нет манифеста сборки")
            val info = zip.getInputStream(entry).bufferedReader().use { JSONObject(it.readText()) }
            // The expected variant follows this app's own package name: one specific name expects
            // "v-master", and every other name expects "mrm2".
            val variant = if (packageName == "ru.somecorp.vmaster") "v-master" else "mrm2"
            val bits = info.getInt("bits")
            val environment = info.getString("environment")
            // Only a build with bits 86 may declare environment "test"; every other build must be
            // "prod".
            val testPrivileged = bits == 86 && environment == "test"
            // The manifest's version must also equal the package version code, tying the two
            // together.
            require(
                info.getString("variant") == variant &&
                    (environment == "prod" || testPrivileged) &&
                    info.getLong("version") == code,
            ) { "Неверный манифест APK" }
            // The APK's bits must equal this device's updateBits(), and also the expected bits
            // when the caller gave them.
            require(bits == updateBits() && (expectedBits == null || bits == expectedBits)) {
                "APK для другой архитектуры"
            }
            // Maps 32 to armeabi-v7a and 64 to arm64-v8a; any other value, in practice 86, maps to
            // x86_64.
            val required = when (bits) {
                32 -> "armeabi-v7a"
                64 -> "arm64-v8a"
                else -> "x86_64"
            }
            val nativeAbis = zip.entries().asSequence()
                .filter { it.name.startsWith("lib/") && it.name.endsWith(".so") }
                .map { it.name.split('/')[1] }.toSet()
            // Exactly one ABI is allowed, and it must be the required one. An APK with no .so
            // entries gives an empty set and fails.
            require(nativeAbis == setOf(required)) { "Нативная архитектура APK не совпала" }
        }
    }

    private fun copyApkToUri(path: String, uri: Uri) {
        // Validation repeats here with downloadOnly, so the no-downgrade rule is skipped for
        // exports but every other check still applies.
        validateUpdateApk(path, null, null, downloadOnly = true)
        val out = contentResolver.openOutputStream(uri, "w")
            ?: throw IllegalStateException("Не удалось открыть файл для записи")
        val source = File(path)
        // copyTo returns the number of bytes copied, and comparing it with the file length catches
        // a short write.
        val copied = out.use { target -> source.inputStream().use { it.copyTo(target) } }
        require(copied == source.length()) { "APK сохранён не полностью" }
    }

    /**
     * Returns uri, name and location, plus localPath when one can be resolved.
     */
    private fun savedApkDetails(uri: Uri, name: String, location: String): Map<String, String> {
        // Имя файла берём у провайдера, если оно там есть
        var actualName = name
        // The provider's DISPLAY_NAME replaces the requested name when present, since the provider
        // may have renamed the file, for example to avoid a clash.
        contentResolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0)?.let { actualName = it }
        }
        // The saved entry must be readable, otherwise the whole export is reported as failed.
        contentResolver.openFileDescriptor(uri, "r")?.use {}
            ?: throw IllegalStateException("Сохранённый APK недоступен")
        val result = mutableMapOf(
            "uri" to uri.toString(), "name" to actualName, "location" to location,
        )
        // The local path is found on a best-effort basis: from MediaStore's _data column, or by
        // mapping a primary external-storage document id to a path. Any exception leaves it null.
        val localPath = runCatching {
            if (uri.authority == MediaStore.AUTHORITY) {
                contentResolver.query(uri, arrayOf("_data"), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
            } else if (uri.authority == "com.android.externalstorage.documents" &&
                DocumentsContract.getDocumentId(uri).startsWith("primary:")
            ) {
                // For example, document id "primary:Download/mrm2_10_1.apk" becomes the external
                // storage root plus "Download/mrm2_10_1.apk".
                File(
                    Environment.getExternalStorageDirectory(),
                    DocumentsContract.getDocumentId(uri).removePrefix("primary:"),
                ).absolutePath
            } else null
        }.getOrNull()
        // Only absolute paths are added; relative or missing values omit the key.
        if (localPath?.startsWith("/") == true) result["localPath"] = localPath
        return result
    }

    /** Сохранение APK в Загрузки: через MediaStore с API 29, раньше — через системный диалог. */
    private fun saveApkToDownloads(path: String?, name: String?, result: MethodChannel.Result) {
        // Принимаем только имя установленного формата
        val valid = Regex("""mrm2_[0-9]+_[0-9]+(?:_32)?\.apk""")
        // Only names shaped like "mrm2_123_45.apk" or "mrm2_123_45_32.apk" pass; anything else is
        // rejected before touching storage.
        if (path.isNullOrEmpty() || name == null || !valid.matches(name)) {
            result.error("export_failed", "Неверное имя APK", null); return
        }
        // До API 29 нет MediaStore.Downloads — файл создаёт пользователь в системном диалоге
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Only one export dialog can be open at a time, so a second request is refused.
            if (pendingApkExport != null) {
                result.error("export_pending", "Сохранение уже открыто", null)
                return
            }
            // onActivityResult finds this triple under REQ_PICK_SOUND, copies the APK to the URI
            // the user created, and answers result.
            pendingApkExport = Triple(path, name, result)
            try {
                startActivityForResult(
                    Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "application/vnd.android.package-archive"
                        putExtra(Intent.EXTRA_TITLE, name)
                    },
                    REQ_PICK_SOUND,
                )
            } catch (e: Exception) {
                pendingApkExport = null
                result.error("export_failed", e.message, null)
            }
            return
        }
        // Storage work runs on a worker thread; both outcomes are posted back to the UI thread.
        Thread {
            var uri: Uri? = null
            try {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, name)
                    put(MediaStore.Downloads.MIME_TYPE, "application/vnd.android.package-archive")
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    // IS_PENDING set to 1 hides the entry from other apps until it is cleared
                    // after the copy.
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: throw IllegalStateException("Не удалось создать файл в Загрузках")
                // Validates the APK and copies it; any failure jumps to the catch, which removes
                // the entry.
                copyApkToUri(path, uri)
                // values is reused with only IS_PENDING=0, and the update must report exactly one
                // changed row.
                values.clear()
                values.put(MediaStore.Downloads.IS_PENDING, 0)
                require(contentResolver.update(uri, values, null, null) == 1) {
                    "Не удалось завершить сохранение APK"
                }
                val saved = savedApkDetails(
                    uri, name, "Внутренняя память / Download (Загрузки)",
                )
                runOnUiThread { result.success(saved) }
            } catch (error: Exception) {
                // Any failure after insert deletes the row, so no hidden, incomplete entry is left
                // in Downloads.
                uri?.let { runCatching { contentResolver.delete(it, null, null) } }
                runOnUiThread { result.error("export_failed", error.message, null) }
            }
        }.start()
    }

    /** Установка APK через системный установщик (ACTION_VIEW) */
    private fun installApk(path: String?, result: MethodChannel.Result) {
        if (path.isNullOrEmpty()) {
            result.error("no_path", "Путь к APK не задан", null)
            return
        }
        try {
            // Full validation, including no-downgrade, but with no expected code or bits.
            validateUpdateApk(path, null, null)
            // The authority must match a FileProvider that exposes the updates directory,
            // otherwise getUriForFile throws and the call reports install_failed.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", File(path))
            startActivity(
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
            // Success means the installer was launched, not that installation finished.
            result.success(null)
        } catch (e: Exception) {
            result.error("install_failed", e.message, null)
        }
    }

    /**
     * The number and result waiting on the CALL_PHONE prompt; onRequestPermissionsResult uses and
     * clears them.
     */
    private var pendingCall: String? = null
    private var pendingResult: MethodChannel.Result? = null
    // Старт SIP, ждущий разрешения микрофона
    private var pendingSipStart: MethodCall? = null
    private var pendingSipResult: MethodChannel.Result? = null
    // Ожидающий результат выбора звукового файла
    private var pendingSoundPickResult: MethodChannel.Result? = null
    // Экспорт APK до API 29 через системный диалог: путь, имя и ожидающий результат
    private var pendingApkExport: Triple<String, String, MethodChannel.Result>? = null

    /**
     * Replies "called" when dialing directly, "pending" when a prompt is already open, and
     * "dialer" after a denial; a blank number is an error.
     */
    private fun handleCall(number: String, result: MethodChannel.Result) {
        if (number.isBlank()) {
            result.error("no_number", "Пустой номер", null)
            return
        }
        if (hasCallPermission()) {
            startCall(number)
            result.success("called")
            return
        }
        // A call made while a prompt is open gets "pending" and its number is dropped, not queued.
        if (pendingCall != null) {
            result.success("pending")
            return
        }
        pendingCall = number
        pendingResult = result
        // The request code CALL_PERMISSION_REQUEST routes the answer to the call branch of
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), CALL_PERMISSION_REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == SIP_MIC_PERMISSION_REQUEST) {
            // Both fields are cleared before acting, so a new SIP start can wait for its own
            // prompt.
            val call = pendingSipStart
            val pending = pendingSipResult
            pendingSipStart = null
            pendingSipResult = null
            // On a grant, the original MethodCall is replayed into the bridge. A denial, or a
            // missing call or result, answers microphone_denied through whichever result exists.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && call != null && pending != null
            ) {
                sipBridge?.handle(call, pending)
                    ?: pending.error("sip_unavailable", "SIP-модуль не создан", null)
            } else {
                pending?.error("microphone_denied", "Без разрешения на микрофон VOIP-звонок невозможен", null)
            }
            return
        }
        if (requestCode == CALL_PERMISSION_REQUEST) {
            // No waiting number means there is nothing to answer.
            val number = pendingCall ?: return
            val pending = pendingResult
            pendingCall = null
            pendingResult = null
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCall(number)
                pending?.success("called")
            } else {
                // On denial, the dialer opens with the number filled in and the user places the
                // call; Dart is told "dialer".
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(intent)
                pending?.success("dialer")
            }
        }
    }

    private fun hasCallPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED

    private fun hasRecordAudioPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /**
     * ACTION_CALL needs CALL_PHONE, and this is reached only after the permission check passes or
     * the user grants it.
     */
    private fun startCall(number: String) {
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$number")).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
    }

    companion object {
        /**
         * The request codes are distinct, except that REQ_PICK_SOUND also serves the pre-API-29
         * APK export.
         */
        private const val CALL_PERMISSION_REQUEST = 457
        private const val SIP_MIC_PERMISSION_REQUEST = 458
        /** Предел размера своего звукового файла, байт */
        private const val MAX_SOUND_BYTES = 20L * 1024 * 1024
        private const val REQ_PICK_SOUND = 459
        private const val REQ_APK_BROWSE = 460

        /** Пейлоад тапа по пушу, ещё не принятый Dart —
         *  Dart забирает через takeLaunchPayload. */
        var pendingPushPayload: String? = null
        /** Extra-ключ пейлоада в тап-интенте */
        const val EXTRA_PUSH_PAYLOAD = "mrm_push_payload"

        /** Текущий MainActivity. WeakReference, чтобы статика не держала
         *  уничтоженную Activity в heap. */
        @Volatile private var activeActivity: WeakReference<MainActivity> = WeakReference(null)

        /** Передаёт команду сервиса в Dart через канал notify_prefs, если Activity жива */
        fun notifyServiceCommand(type: String) {
            // Returns silently when no live activity is recorded.
            val activity = activeActivity.get() ?: return
            // MethodChannel calls must be made on the platform main thread, and a service may call
            // this from any thread.
            activity.runOnUiThread {
                // Skips destroyed activities; a null channel also makes the call a no-op.
                if (!activity.isDestroyed) activity.notifyPrefsMethodChannel?.invokeMethod("serviceCommand", type)
            }
        }
    }
}
