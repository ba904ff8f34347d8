package pw.ellerix.mrm_master

import android.app.NotificationManager
import android.content.Intent
import android.os.Vibrator
import android.view.KeyEvent
import androidx.work.WorkManager
import com.onesignal.OneSignal
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pw.ellerix.mrm_alarm.AlarmSiren

/**
 * The start: launches the app under Robolectric as Android does and plays the host's part from
 * the script named by -Dscript, one step a line (see README.md), printing after each step what a
 * person would see or hear.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private lateinit var host: Host
    private val listened = mutableMapOf<String, MutableList<Any?>>()
    private val printed = mutableMapOf<String, Int>()
    private var screens = 0
    private val closed = mutableSetOf<Any>()
    private var notifications = emptyList<String>()
    private var siren = false
    private var vibrating = false
    private var external = 0
    private var dartCalls = 0
    private var work = emptyMap<String, String>()
    private val waiting = mutableListOf<Pair<String, Array<Host.Answer?>>>()
    private val vars = mutableMapOf<String, String>()

    @Test
    fun run() {
        val script = File(System.getProperty("script") ?: error("-Dscript=<file> names the script"))
        println("== start: MrmApplication, then MainActivity from the launcher intent")
        host = Host()
        report()
        for (line in script.readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            step(line)
            // Work on the app's own threads (a copied file, a SIP answer) gets a moment to answer.
            repeat(50) { if (waiting.any { it.second[0] == null }) host.pass(20) }
            report()
        }
    }

    private fun step(script: String) {
        // @apk is the last APK placed with "apk"; @<key> the last string an answer gave under that
        // key (@uri, @token…), @last the last answer that was a string, as JSON.
        val line = vars.entries.fold(script) { text, (name, value) -> text.replace(name, value) }
        val words = line.split(Regex("\\s+"), limit = 3)
        val rest = line.substringAfter(' ', "").trim()
        when (words[0]) {
            "listen" -> listened[rest] = host.listen(rest)
            "push" -> host.push(JSONObject(rest))
            "apk" -> {
                val o = words.getOrNull(2)?.let(::JSONObject) ?: JSONObject()
                vars["@apk"] = host.apk(words[1], o.optLong("version", 2), o.optInt("bits", 64), o.optString("environment", "prod"),
                    o.optString("abi", "arm64-v8a"), o.optString("packageName", host.app.packageName)).path
                println("  placed ${vars["@apk"]}")
            }
            "grant", "deny" -> if (!host.permission(words[0] == "grant")) println("  (no permission request is open)")
            "pick" -> {
                // With a size, a file of that many bytes is made first.
                val file = File(words[1])
                words.getOrNull(2)?.let { size -> java.io.RandomAccessFile(file, "rw").use { it.setLength(size.toLong()) } }
                if (!host.pick(file)) println("  (no picker is open)")
            }
            "cancel" -> if (!host.pick(null)) println("  (no picker is open)")
            "key" -> println("  key ${if (host.key(KeyEvent.keyCodeFromString(rest))) "consumed by the app" else "passed on"}")
            "tap" -> if (!host.tap()) println("  (no notification to tap)")
            "intent" -> {
                host.app.startActivity(Intent(host.app, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).apply {
                        val extras = JSONObject(rest)
                        extras.keys().forEach { putExtra(it, extras.get(it).toString()) }
                    })
                host.idle()
            }
            "wait" -> { host.pass(rest.toLong()); host.idle() }
            "OneSignal" -> if (words[1] == "login") OneSignal.login(JSONObject(words[2]).getString("externalId"))
            else -> {
                val answer = host.send(words[0], words.getOrElse(1) { "" }, words.getOrNull(2)?.let { dart(JSONTokener(it).nextValue()) })
                if (answer[0] == null) println("  (waiting for an answer)")
                waiting += "${words[0]} ${words.getOrElse(1) { "" }}" to answer
            }
        }
    }

    /** JSON as Dart's standard codec hands it over: maps, lists, strings and numbers. */
    private fun dart(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { dart(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { dart(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    private fun report() {
        waiting.filter { it.second[0] != null }.forEach { (call, answer) ->
            println("  answer to $call: ${answer[0]}")
            when (val value = answer[0]?.value) {
                is Map<*, *> -> value.forEach { (key, item) -> if (item is String) vars["@$key"] = item }
                is String -> vars["@last"] = JSONObject.quote(value)
            }
            waiting.remove(call to answer)
        }
        host.activities.drop(screens).forEach { println("  screen opened: ${it.get().javaClass.simpleName}") }
        screens = host.activities.size
        host.activities.filter { it.get().isDestroyed && closed.add(it) }.forEach { println("  screen closed: ${it.get().javaClass.simpleName}") }
        host.external.drop(external).forEach { println("  intent started: ${describe(it)}") }
        external = host.external.size
        val manager = shadowOf(host.app.getSystemService(NotificationManager::class.java))
        val shown = manager.allNotifications.map {
            "[${it.channelId}] ${it.extras.getCharSequence("android.title")}: ${it.extras.getCharSequence("android.text")}"
        }
        (notifications - shown.toSet()).forEach { println("  notification gone: $it") }
        (shown - notifications.toSet()).forEach { println("  notification posted: $it") }
        notifications = shown
        if (AlarmSiren.isActive() != siren) { siren = !siren; println("  siren ${if (siren) "on" else "off"}") }
        val vibrator = shadowOf(host.app.getSystemService(Vibrator::class.java))
        if (vibrator.isVibrating != vibrating) { vibrating = !vibrating; println("  vibration ${if (vibrating) "on" else "off"}") }
        synchronized(host.dartCalls) { host.dartCalls.drop(dartCalls).forEach { println("  native→Dart: $it") }; dartCalls = host.dartCalls.size }
        val infos = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("mrm.receiptDrain").get()
            .associate { it.id.toString() to it.state.name }
        infos.filter { work[it.key] != it.value }.forEach { println("  work mrm.receiptDrain ${it.key.take(8)}: ${it.value}") }
        work = infos
        listened.forEach { (channel, events) ->
            val seen = printed[channel] ?: 0
            synchronized(events) { events.drop(seen).forEach { println("  event $channel: $it") } }
            printed[channel] = events.size
        }
    }

    private fun describe(intent: Intent): String = listOfNotNull(
        intent.action, intent.data?.toString(), intent.type, intent.component?.className,
        intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { "[${describe(it)}]" },
        intent.extras?.keySet()?.filter { it != Intent.EXTRA_INTENT }?.takeIf { it.isNotEmpty() }?.let { "extras=$it" },
    ).joinToString(" ")
}
