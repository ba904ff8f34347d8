/*
 * Keeps a durable on-disk inbox of incoming push payloads so they can be replayed after the
 * process dies, plus a comma-separated list of push ids already handled. persist stores a payload
 * under a hashed file name tagged with the current receipt scope. recover replays the entries
 * whose scope still matches, and complete marks the id seen and removes its entry. Every write to
 * the inbox or the seen list goes through atomicWrite. actions separately reads recent key
 * timestamps from a line-based file.
 */
package pw.ellerix.mrm_alarm

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import org.json.JSONException
import org.json.JSONObject

object NotificationDeliveryStore {
    private const val INBOX = "mrm_notification_inbox"
    private const val SEEN = "mrm_native_seen_push_ids.txt"

    // Writes to a synced temp file first, then renames it over the target.
    fun atomicWrite(file: File, text: String) {
        // The temp file sits beside the target, so the rename stays within one directory. If the
        // rename fails, an IllegalStateException is thrown and the temp file is left in place.
        val temp = File(file.path + ".tmp")
        FileOutputStream(temp).use {
            it.write(text.toByteArray())
            it.fd.sync()
        }
        if (!temp.renameTo(file)) {
            throw IllegalStateException("durable rename failed")
        }
    }
    /**
     * An empty id is never reported as seen; otherwise the whole file is read and split on commas
     * on every call.
     */
    fun seen(context: Context, id: String) =
        id.isNotEmpty() &&
            File(context.filesDir, SEEN).takeIf { it.exists() }?.readText()?.split(',')?.contains(id) == true

    fun noteSeen(context: Context, id: String) {
        if (id.isEmpty()) return
        val file = File(context.filesDir, SEEN)
        val values = linkedSetOf<String>()
        if (file.exists()) values += file.readText().split(',').filter { it.isNotBlank() }
        values += id
        // The linked set drops duplicates but keeps first-insertion order, so takeLast(4096) keeps
        // the most recently added distinct ids. An id that is already present keeps its old
        // position and is not moved to the end.
        atomicWrite(file, values.toList().takeLast(4096).joinToString(","))
    }

    private fun scope(context: Context) =
        context.getSharedPreferences("mrm_notify", Context.MODE_PRIVATE)
            .getString("receipt_scope", "")
            .orEmpty()

    private fun entry(context: Context, id: String): File {
        val dir = File(context.filesDir, INBOX)
        // check throws IllegalStateException when the directory is missing and cannot be created.
        check(dir.exists() || dir.mkdirs())
        // The file name is the hashed reference of the id, so the raw push id never appears in the
        // name.
        return File(dir, NotificationDiagnostics.ref(id) + ".json")
    }

    @Throws(JSONException::class)
    fun persist(context: Context, payload: JSONObject) {
        val id = payload.optString("pushId")
        if (id.isBlank() || payload.optBoolean("test")) return
        val file = entry(context, id)
        // An existing entry is left as it is, so the first stored copy of a push is the one that
        // is kept.
        if (file.exists()) return
        // The payload is wrapped with the scope read at write time; recover compares it with the
        // scope read at replay time.
        atomicWrite(
            file,
            JSONObject()
                .put("scope", scope(context))
                .put("payload", payload)
                .toString()
        )
    }

    fun complete(context: Context, id: String) {
        // The id is recorded as seen before its inbox entry is deleted.
        noteSeen(context, id)
        if (id.isNotBlank()) entry(context, id).delete()
    }

    // Replays stored payloads; entries saved under another account scope are discarded.
    fun recover(context: Context, accept: (JSONObject) -> Unit) {
        // listFiles returns null when the inbox directory does not exist, and recovery then does
        // nothing. Matching entries are not deleted here; they stay until complete removes them.
        File(context.filesDir, INBOX).listFiles { item -> item.extension == "json" }
            ?.forEach { file ->
                runCatching {
                    val wrapped = JSONObject(file.readText())
                    if (wrapped.optString("scope") == scope(context)) {
                        NotifJournal.add(
                            context,
                            "очередь",
                            "recovery_attempt pushRef=${file.nameWithoutExtension}"
                        )
                        accept(wrapped.getJSONObject("payload"))
                    } else {
                        NotifJournal.add(
                            context,
                            "очередь",
                            "recovery_quarantined reason=account_changed entry=${file.name}"
                        )
                        file.delete()
                    }
                }.onFailure {
                    NotifJournal.add(
                        context,
                        "очередь",
                        "recovery_failed entry=${file.name} error=${it.javaClass.simpleName}"
                    )
                }
            }
    }

    fun clear(context: Context) {
        // Removes the inbox directory and every entry in it; the seen-id list is left untouched.
        File(context.filesDir, INBOX).deleteRecursively()
    }

    // Lines are "<key>|<timestamp>"; only entries from the last 15 minutes are kept.
    fun actions(context: Context, now: Long) = File(context.filesDir, "mrm_recent_bid_actions.txt")
        .takeIf { it.exists() }?.readLines()?.mapNotNull {
            // lastIndexOf lets the key itself contain '|'. separator > 0 rejects lines with an
            // empty key, and a line with a missing or unparsable timestamp is dropped.
            val separator = it.lastIndexOf('|')
            val at = if (separator > 0) it.substring(separator + 1).toLongOrNull() else null
            // A timestamp later than now gives a negative age and is dropped. For example,
            // now=1000 and the line "a|b|400" yield key "a|b" with age 600, kept only if 600 is
            // within TTL_MS. For duplicate keys, toMap keeps the value from the last line.
            at?.takeIf { value -> now - value in 0..DistributionPolicy.TTL_MS }
                ?.let { value -> it.substring(0, separator) to value }
        }?.toMap().orEmpty()
}
