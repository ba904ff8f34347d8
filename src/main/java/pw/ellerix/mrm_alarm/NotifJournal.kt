/*
 * Keeps a diagnostic journal of notification events in app storage, plus a second queue file for
 * lines marked for upload, which an uploader drains in two steps. add stamps each message with
 * time, a persisted sequence number, package, build, role and references, splits it into parts,
 * and appends them to the journal and optionally to the queue. Either file is truncated once it
 * grows past the size limit. takePending returns a line-aligned head of the queue, and
 * acknowledgePending later removes exactly that head. Every public method synchronizes on the
 * object, so these calls never interleave.
 */
package pw.ellerix.mrm_alarm

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Файловый журнал диагностики уведомлений. Пишет в filesDir; строки с upload=true
 * дополнительно попадают в очередь выгрузки mrm_notif_native_pending.log.
 */
object NotifJournal {
    private const val FILE = "mrm_notif_journal.log"
    /**
     * Limit checked after each append; above 1,048,576 bytes a file is rewritten by truncate,
     * keeping at most KEEP_BYTES of its tail.
     */
    private const val MAX_BYTES = 1_048_576L
    private const val KEEP_BYTES = 524_288

    /**
     * upload=false — только локально: строка не попадает в native_pending.
     * Время события и экземпляр приложения сохраняются в каждой строке.
     */
    @Synchronized fun add(
        context: Context,
        tag: String,
        message: String,
        upload: Boolean = true,
        eventTime: Long = System.currentTimeMillis(),
        uptime: Long = SystemClock.elapsedRealtime(),
        eventId: String = UUID.randomUUID().toString(),
    ) {
        // On the main thread the call re-enters add through AlarmCore.offMainThread with the same
        // arguments, including the already computed eventTime, uptime and eventId, so the deferred
        // line keeps the original timestamps and identity.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AlarmCore.offMainThread {
                add(context, tag, message, upload, eventTime, uptime, eventId)
            }
            return
        }
        // Any exception, including the one raised by check below, only logs a warning, so add
        // never throws to its caller.
        runCatching {
            // Все даты журнала фиксированы екатеринбургским временем.
            val format = SimpleDateFormat("dd.MM HH:mm:ss", Locale.US)
            format.timeZone = TimeZone.getTimeZone("Asia/Yekaterinburg")
            val time = format.format(Date(eventTime))
            // Метка получателя: сохранённый 10-значный номер или "unknown".
            val storedPhone = context.getSharedPreferences("mrm_notify", Context.MODE_PRIVATE)
                .getString("receipt_phone", "")
                .orEmpty()
                .takeIf { it.matches(Regex("\\d{10}")) }
            val contactPrefix = "[УВЕДОМЛЕНИЯ] [${storedPhone ?: "unknown"}] "
            // A message that already carries the marker is left unchanged, so it never gets a
            // second prefix.
            val stamped = if (message.contains("[УВЕДОМЛЕНИЯ]")) message else contactPrefix + message
            val file = File(context.filesDir, FILE)
            val prefs = context.getSharedPreferences("mrm_journal_sequence", Context.MODE_PRIVATE)
            // The counter is committed before any line is written, so each call gets a new number
            // and all parts of one message share it.
            val sequence = prefs.getLong("sequence", 0L) + 1L
            val editor = prefs.edit().putLong("sequence", sequence)
            if (tag == "выгрузка" &&
                message.startsWith("http_accepted ")
            ) editor.putLong("lastAccepted", eventTime)
            if (tag == "выгрузка" &&
                message.startsWith("legacy_unconfirmed ")
            ) editor.putLong("lastUnconfirmed", eventTime)
            // commit is synchronous; if it returns false, check throws and runCatching aborts the
            // whole write.
            check(editor.commit())
            val version = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
                .getOrNull()
            val role = context.getSharedPreferences("mrm_notify", Context.MODE_PRIVATE).let {
                if (it.getBoolean("is_leader", false)) "leader" else "master"
            }
            val accountRef = context.getSharedPreferences("mrm_notify", Context.MODE_PRIVATE)
                .getString("receipt_scope", "")
            val deviceRef = NotificationDiagnostics.ref(
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID),
            )
            // Длинные сообщения делятся на части по 1500 символов, каждая — отдельной строкой.
            val parts = NotificationDiagnostics.withRefs(stamped).chunked(1_500)
            // For example, 3,200 characters after withRefs give parts of 1500, 1500 and 200
            // characters, written as part=1/3, 2/3 and 3/3 with identical headers.
            val lines = parts.mapIndexed { index, part ->
                "$time | $tag | eventId=$eventId sequence=$sequence part=${index + 1}/${parts.size} " +
                        "package=${context.packageName} build=$version role=$role pid=${android.os.Process.myPid()} " +
                        "accountRef=$accountRef deviceRef=$deviceRef epochMs=$eventTime writtenAtMs=${System.currentTimeMillis()} " +
                        "uptimeMs=$uptime timezone=Asia/Yekaterinburg | $part\n"
            }.joinToString(separator = "")
            file.appendText(lines)
            // The queue gets byte-for-byte the same lines as the journal, but each file is
            // truncated independently.
            if (upload) {
                val pending = File(context.filesDir, "mrm_notif_native_pending.log")
                pending.appendText(lines)
                if (pending.length() > MAX_BYTES) truncate(pending)
            }
            if (file.length() > MAX_BYTES) truncate(file)
        }.onFailure { Log.w("MRM-notify", "journal write failed", it) }
    }

    /** Снимок очереди выгрузки: число ожидающих строк и время последнего принятого/неподтверждённого. */
    @Synchronized fun status(context: Context): Map<String, Any> {
        val pending = File(context.filesDir, "mrm_notif_native_pending.log")
        val prefs = context.getSharedPreferences("mrm_journal_sequence", Context.MODE_PRIVATE)
        return mapOf(
            "package" to context.packageName,
            "role" to if (context.getSharedPreferences("mrm_notify", Context.MODE_PRIVATE).getBoolean("is_leader", false)) "бригадир" else "мастер",
            "pending" to if (pending.exists()) pending.readLines().size else 0,
            "lastAcceptedEpochMs" to prefs.getLong("lastAccepted", 0L),
            "lastUnconfirmedEpochMs" to prefs.getLong("lastUnconfirmed", 0L),
        )
    }

    @Synchronized fun read(context: Context): String {
        val f = File(context.filesDir, FILE)
        return if (f.exists()) f.readText() else ""
    }

    /**
     * Only the local journal is deleted; the upload queue and the sequence counter stay.
     */
    @Synchronized fun clear(context: Context) { File(context.filesDir, FILE).delete() }

    /**
     * Возвращает начало очереди выгрузки (до 4096 символов, по границе строки), не удаляя его.
     * Возвращённый префикс затем удаляется через acknowledgePending.
     */
    @Synchronized fun takePending(context: Context): String {
        val file = File(context.filesDir, "mrm_notif_native_pending.log")
        if (!file.exists()) return ""
        val text = file.readText()
        if (text.length <= 4_096) return text
        val boundary = text.lastIndexOf('\n', 4_096)
        return text.substring(0, if (boundary >= 0) boundary + 1 else text.indexOf('\n') + 1)
            .ifEmpty { text }
    }

    /**
     * Удаляет из очереди только передний префикс, совпадающий с expected. Если очередь
     * изменилась или файл исчез, возвращается false и данные не теряются.
     */
    @Synchronized fun acknowledgePending(context: Context, expected: String): Boolean {
        // An empty prefix means nothing was taken, so it counts as acknowledged without touching
        // the file.
        if (expected.isEmpty()) return true
        val file = File(context.filesDir, "mrm_notif_native_pending.log")
        if (!file.exists()) return false
        return runCatching {
            val current = file.readText()
            // runCatching is inline, so this return leaves acknowledgePending itself with false
            // when the queue no longer begins with the taken prefix.
            if (!current.startsWith(expected)) return false
            val temp = File(context.filesDir, "mrm_notif_native_pending.tmp")
            // The remainder is written and synced to a temporary file, then renamed over the
            // queue; the result is whatever renameTo returns.
            temp.outputStream().use { out ->
                out.write(current.substring(expected.length).toByteArray(Charsets.UTF_8))
                out.fd.sync()
            }
            temp.renameTo(file)
        }.getOrDefault(false)
    }

    // Усечение при превышении лимита: в очереди выгрузки сначала удаляются строки опроса/состояния;
    // если этого мало (или это основной журнал), остаётся последний фрагмент до KEEP_BYTES байт.
    private fun truncate(f: File) {
        val text = f.readText()
        var coalesced = 0
        val out = if (f.name == "mrm_notif_native_pending.log") {
            val lines = text.lines()
            // Only the queue drops lines tagged as polling or state. The rest are written back
            // with a marker line if they now fit, otherwise they go on to tail trimming.
            val kept = lines.filter { !it.contains("| опрос |") && !it.contains("| состояние |") }
            coalesced = lines.size - kept.size
            val joined = kept.joinToString("\n")
            if (joined.toByteArray(Charsets.UTF_8).size <= MAX_BYTES) {
                NotificationDeliveryStore.atomicWrite(
                    f,
                    "…журнал усечён (повторы опроса/состояния)… coalescedLines=$coalesced " +
                        "rotationAtMs=${System.currentTimeMillis()}\n$joined",
                )
                return
            }
            joined
        } else text
        val bytes = out.toByteArray(Charsets.UTF_8)
        // хвост начинается сразу после перевода строки, чтобы не резать строку посередине
        val newline = (maxOf(bytes.size - KEEP_BYTES, 0) until bytes.size)
            .firstOrNull { bytes[it] == '\n'.code.toByte() } ?: -1
        val tail = if (newline >= 0 && newline + 1 < bytes.size) String(bytes, newline + 1, bytes.size - newline - 1, Charsets.UTF_8) else ""
        // Counts newlines up to and including the cut point, which is the number of whole lines
        // removed.
        val dropped = bytes.take(maxOf(newline + 1, 0)).count { it == '\n'.code.toByte() }
        val marker = "…журнал усечён (старые строки удалены)… droppedLines=$dropped " +
            "coalescedLines=$coalesced rotationAtMs=${System.currentTimeMillis()}\n"
        NotificationDeliveryStore.atomicWrite(f, marker + tail)
    }
}
