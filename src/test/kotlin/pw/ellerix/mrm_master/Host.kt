package pw.ellerix.mrm_master

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.database.MatrixCursor
import android.os.BatteryManager
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import androidx.work.WorkManager
import com.onesignal.notifications.PushDelivery
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.util.DataSource
import pw.ellerix.mrm_alarm.AlarmCore
import pw.ellerix.mrm_alarm.AlarmSiren

/**
 * Plays the host's part around the app under Robolectric, as Android, the Dart side, OneSignal's
 * server and the user would: starts the app from the launcher intent, creates the app's own
 * activities from the intents it starts, answers permission requests and pickers.
 */
class Host {
    class Answer(val value: Any?, val code: String? = null, val message: String? = null, val notImplemented: Boolean = false) {
        override fun toString() = when {
            notImplemented -> "notImplemented"
            code != null -> "error $code: $message"
            else -> "ok ${value ?: "null"}"
        }
    }

    val app: Application = RuntimeEnvironment.getApplication()
    /** Native→Dart calls and background work the Dart side saw, as "<method> <arguments>". */
    val dartCalls = mutableListOf<String>()
    /** Intents started for other apps (dialer, settings, installer, chooser…). */
    val external = mutableListOf<Intent>()
    val activities = mutableListOf<ActivityController<out Activity>>()
    private val paused = mutableSetOf<ActivityController<out Activity>>()
    private val appPid = 4_242

    init {
        // A device gives the app's process a real pid.
        ShadowProcess.setPid(appPid)
        // A device's app has its default process and a native library folder; this one is an arm64 phone's.
        app.applicationInfo.processName = app.packageName
        app.applicationInfo.nativeLibraryDir = File(app.applicationInfo.dataDir, "lib/arm64").path
        // Android creates the manifest's content providers (androidx.startup's among them) at start.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<android.content.ContentProvider>).create(it)
        }
        // An online phone on Wi-Fi.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val network = shadowOf(connectivity)
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED,
        ))
        network.setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 87)
        // The app as installed, signed with the "mrm" key; the device's media store.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("6d726d"))
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        for (name in listOf("mrm_alarm", "ding")) ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/raw/$name")),
            ShadowMediaPlayer.MediaInfo(1_000, 0),
        )
        DartExecutor.dartProgram = { executor, _ ->
            for (name in listOf("pw.ellerix.mrm/notify_prefs", "be.tramckrijte.workmanager/background_channel_work_manager")) {
                MethodChannel(executor.dartMessenger, name).setMethodCallHandler { call, result ->
                    synchronized(dartCalls) { dartCalls += "${call.method} ${call.arguments}" }
                    result.success(true)
                }
            }
        }
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        idle()
    }

    val front: Activity get() = activities.last { !it.get().isFinishing }.get()
    val main: MainActivity get() = activities.map { it.get() }.filterIsInstance<MainActivity>().last()

    private val dart get() = (activities.map { it.get() }.last { it is FlutterActivity && !it.isFinishing } as FlutterActivity)
        .flutterEngine!!.dartExecutor.dartMessenger

    /** Places an update APK in the app's APK folder, known to the package manager as a device would know it. */
    fun apk(name: String, version: Long = 2, bits: Int = 64, environment: String = "prod", abi: String = "arm64-v8a",
            packageName: String = app.packageName, signature: String = "6d726d"): File {
        val file = File(File(app.getExternalFilesDir(null), "updates").apply { mkdirs() }, name)
        ZipOutputStream(file.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("assets/build-info.json"))
            zip.write(JSONObject(mapOf("environment" to environment, "variant" to "mrm2", "bits" to bits, "version" to version)).toString().toByteArray())
            zip.putNextEntry(ZipEntry("lib/$abi/libapp.so"))
            zip.write(ByteArray(64))
        }
        shadowOf(app.packageManager).setPackageArchiveInfo(file.canonicalPath, PackageInfo().also {
            it.packageName = packageName
            it.longVersionCode = version
            it.signatures = arrayOf(Signature(signature))
        })
        return file
    }

    /** Dart calls a method; the answer lands in the returned holder when it comes. */
    fun send(channel: String, method: String, args: Any? = null): Array<Answer?> {
        val answer = arrayOfNulls<Answer>(1)
        MethodChannel(dart, channel).invokeMethod(method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { answer[0] = Answer(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer[0] = Answer(errorDetails, errorCode, errorMessage) }
            override fun notImplemented() { answer[0] = Answer(null, notImplemented = true) }
        })
        idle()
        repeat(50) { if (answer[0] == null) pass(20) }
        return answer
    }

    fun call(channel: String, method: String, args: Any? = null): Answer = send(channel, method, args)[0] ?: Answer(null, "no_answer")

    /** Dart listens on an event channel; events land in the returned list. */
    fun listen(channel: String): MutableList<Any?> {
        val events = java.util.Collections.synchronizedList(mutableListOf<Any?>())
        EventChannel(dart, channel).listen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events += event }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events += "error $errorCode" }
            override fun endOfStream() { events += "end" }
        })
        idle()
        return events
    }

    /** OneSignal's server delivers a push. */
    fun push(push: JSONObject) {
        PushDelivery.deliver(app, push)
        idle()
    }

    fun push(type: String, pushId: String, vararg data: Pair<String, Any>, title: String = "МРМ", body: String = "") =
        push(JSONObject().put("title", title).put("body", body).put("additionalData",
            JSONObject(mapOf("mPushId" to pushId, "mObjectType" to type, *data))))

    /** The user answers the open permission request; false when none is open. */
    fun permission(grant: Boolean): Boolean {
        val request = forResult { it.action == PackageManager.ACTION_REQUEST_PERMISSIONS } ?: return false
        val names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        if (grant) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(front).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
        idle()
        return true
    }

    /** The user picks [file] in the open document picker, or cancels it with null. */
    fun pick(file: File?): Boolean {
        val request = forResult { it.action == Intent.ACTION_OPEN_DOCUMENT || it.action == Intent.ACTION_CREATE_DOCUMENT } ?: return false
        val data = file?.let { Intent().setData(Uri.fromFile(it)) }
        shadowOf(front).receiveResult(request.intent, if (file != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        idle()
        return true
    }

    private val openForResult = mutableListOf<ShadowActivity.IntentForResult>()

    /** The newest open request for a result that [which] matches. */
    private fun forResult(which: (Intent) -> Boolean): ShadowActivity.IntentForResult? {
        // Robolectric hands them out newest first; the list keeps them oldest first.
        openForResult += generateSequence { shadowOf(front).nextStartedActivityForResult }.toList().asReversed()
        return openForResult.lastOrNull { which(it.intent) }?.also { openForResult.remove(it) }
    }

    /** A hardware key on the front activity; true when the app consumed it. */
    fun key(code: Int): Boolean = front.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)).also { idle() }

    /** The user taps the last posted notification. */
    fun tap(): Boolean {
        val notification = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
            .allNotifications.lastOrNull() ?: return false
        notification.contentIntent?.send() ?: return false
        idle()
        return true
    }

    fun pass(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            openStarted()
        }
    }

    /** The app's process ends: its screens close, and what the process held in memory goes with it. */
    fun close() {
        activities.filter { !it.get().isDestroyed }.forEach { it.get().finish() }
        idle()
        AlarmSiren.stop()
        MainActivity.pendingPushPayload = null
    }

    /** Runs the main looper until the app's background work, its activity starts and WorkManager are done. */
    fun idle() {
        repeat(3) {
            val done = CountDownLatch(1)
            AlarmCore.offMainThread { done.countDown() }
            while (done.count > 0) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(2) }
            shadowOf(Looper.getMainLooper()).idle()
            openStarted()
        }
        val work = WorkManager.getInstance(app)
        repeat(500) {
            if (work.getWorkInfosForUniqueWork("mrm.receiptDrain").get().all { it.state.isFinished }) return
            pass(10)
        }
    }

    private fun openStarted() {
        while (true) open(shadowOf(app).nextStartedActivity ?: break)
        activities.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { finished ->
            if (!paused.remove(finished)) finished.pause()
            finished.stop().destroy()
            if (finished.get() is OneSignalRestartActivity) ShadowProcess.setPid(appPid)
            activities.lastOrNull { !it.get().isFinishing }?.takeIf { paused.remove(it) }?.resume()
        }
    }

    private fun open(intent: Intent) {
        val component = intent.component?.takeIf { it.packageName == app.packageName }
        val type = component?.let { Class.forName(it.className) }
        if (type == null || !Activity::class.java.isAssignableFrom(type)) { external += intent; return }
        val live = activities.lastOrNull { !it.get().isFinishing }
        if (type == MainActivity::class.java && intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            // A relaunch into a cleared task: the old screens go with the old process.
            activities.filter { !it.get().isDestroyed }.forEach { it.get().finish() }
        } else if (type == live?.get()?.javaClass && type == MainActivity::class.java) {
            live.newIntent(intent)
            return
        }
        if (type == OneSignalRestartActivity::class.java) ShadowProcess.setPid(appPid + 1)
        live?.takeIf { paused.add(it) }?.pause()
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(type as Class<Activity>, intent).setup()
        if (type == MainActivity::class.java) controller.windowFocusChanged(true)
        activities += controller
    }
}

/** The device's media store as far as the app uses it: Downloads entries, and two alarm and notification sounds. */
class MediaStoreProvider : ContentProvider() {
    private val rows = mutableMapOf<Long, ContentValues>()
    private val sounds = listOf("Рассвет", "Динь")

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = rows.size + 1L
        rows[id] = ContentValues(values)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int =
        rows[ContentUris.parseId(uri)]?.let { it.putAll(values); 1 } ?: 0

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
        if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(ContentUris.parseId(uri)) ?: throw java.io.FileNotFoundException("$uri"), ParcelFileDescriptor.parseMode(mode))

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(projection).apply {
            val columns = projection.orEmpty()
            if (uri.pathSegments.contains("audio")) sounds.forEachIndexed { index, title ->
                addRow(columns.map { column -> if (column == MediaStore.Audio.Media._ID) index + 1L else if (column.startsWith("\"")) column.trim('"') else title })
            } else {
                val id = ContentUris.parseId(uri)
                val row = rows[id] ?: return@apply
                addRow(columns.map { if (it == MediaStore.MediaColumns.DATA) file(id)?.path else row.get(it) })
            }
        }

    override fun getType(uri: Uri): String? = null

    private fun file(id: Long) = rows[id]?.let {
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }, it.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
    }
}
