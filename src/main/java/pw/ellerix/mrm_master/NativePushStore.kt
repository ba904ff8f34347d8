package pw.ellerix.mrm_master

import android.content.Context
import pw.ellerix.mrm_alarm.AlarmCore
import pw.ellerix.mrm_alarm.NotifJournal
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Файловое состояние нативного контура: учёт seen-id (через AlarmCore),
 * очередь типов объектов (mrm_native_pending.txt) и снимки исходящих
 * квитанций (mrm_native_receipts, по одному JSON на пару scope+pushId).
 */
object NativePushStore {

    const val SEEN_FILE = "mrm_native_seen_push_ids.txt"
    const val PENDING_FILE = "mrm_native_pending.txt"
    const val RECEIPTS_DIR = "mrm_native_receipts"
    // Сверх этого числа самые старые снимки удаляются, а факт
    // переполнения пишется в журнал ("native receipt overflow").
    private const val MAX_RECEIPTS = 1000

    fun isSeen(context: Context, pushId: String): Boolean =
        AlarmCore.hasSeen(context, pushId)

    fun appendSeen(context: Context, pushId: String) {
        AlarmCore.noteSeen(context, pushId)
    }

    /**
     * Synchronized on the object, so appends within one process do not interleave their
     * read-modify-write of the file.
     */
    @Synchronized
    fun appendPending(context: Context, objectType: String) {
        if (objectType.isEmpty()) return
        try {
            val file = File(context.filesDir, PENDING_FILE)
            val types = LinkedHashSet<String>()
            if (file.exists()) {
                // The file holds comma-joined types; blank pieces from an empty or trailing-comma
                // file are dropped.
                types.addAll(file.readText().split(',').filter { it.isNotBlank() })
            }
            // A type already queued leaves the file untouched, and the set keeps first-insertion
            // order.
            if (!types.add(objectType)) return
            file.writeText(types.joinToString(","))
        } catch (t: Throwable) {
        }
    }

    @Synchronized
    fun appendReceipt(context: Context, pushId: String): Boolean {
        if (pushId.isBlank()) return false
        val prefs = context.getSharedPreferences(NotifyPrefs.FILE, Context.MODE_PRIVATE)
        val scope = prefs.getString(NotifyPrefs.KEY_RECEIPT_SCOPE, "").orEmpty()
        // Without a scope no snapshot is written and the caller gets false.
        if (scope.isEmpty()) return false
        val dir: File
        try {
            dir = File(context.filesDir, RECEIPTS_DIR)
            if (!dir.exists() && !dir.mkdirs()) return false
            // Имя снимка — SHA-256 от "scope:pushId", поэтому повторная
            // запись того же push находит уже готовый файл и не дублирует его.
            val key = MessageDigest.getInstance("SHA-256")
                .digest("$scope:$pushId".toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
            val final = File(dir, "$key.json")
            // An existing snapshot counts as success and keeps its original createdAtUtc.
            if (final.exists()) return true
            // Written to .tmp and then renamed, so a .json file is never half-written; the
            // trimming below lists only .json files and skips temps.
            val temp = File(dir, "$key.tmp")
            temp.writeText(
                JSONObject()
                    .put("pushId", pushId)
                    .put("scope", scope)
                    .put("createdAtUtc", System.currentTimeMillis())
                    .toString(),
            )
            if (!temp.renameTo(final)) {
                temp.delete()
                return false
            }
        } catch (t: Throwable) {
            return false
        }

        // Ошибки при обрезке каталога не отменяют уже записанный снимок.
        try {
            val receipts = dir.listFiles { file -> file.extension == "json" }.orEmpty()
            if (receipts.size > MAX_RECEIPTS) {
                // Oldest by lastModified go first: with 1003 snapshots, the 3 oldest are deleted.
                val overflow = receipts.sortedBy { it.lastModified() }
                    .take(receipts.size - MAX_RECEIPTS)
                val dropped = overflow.count { it.delete() }
                NotifJournal.add(context, "реакция", "native receipt overflow dropped=$dropped")
            }
        } catch (t: Throwable) {
        }
        // True once the snapshot exists, even if trimming failed.
        return true
    }
}
