/*
 * Guards one-time delivery of a receipt per key with a two-step claim and finish. claim returns
 * committed when a commit marker younger than seven days exists in preferences. It returns busy
 * while another two-minute in-memory lease is live, and otherwise issues a fresh token. finish
 * with that token either writes the commit marker or only releases the lease.
 */
package pw.ellerix.mrm_alarm

import android.content.Context
import android.os.SystemClock
import java.util.UUID

object ReceiptDeliveryGate {
    private const val PREFS = "mrm_receipt_delivery"
    private const val RETENTION = 7 * 24 * 60 * 60 * 1000L
    private const val LEASE = 2 * 60 * 1000L
    private data class Claim(val token: String, val until: Long)
    /**
     * Leases live only in process memory and use the elapsed-realtime clock, while commit markers
     * use wall-clock time.
     */
    private val active = mutableMapOf<String, Claim>()

    @Synchronized
    fun claim(context: Context, key: String): Map<String, String> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        if (prefs.getLong(key, 0L) > now - RETENTION) return mapOf("status" to "committed")
        val current = active[key]
        if (current != null && current.until > SystemClock.elapsedRealtime()) {
            return mapOf("status" to "busy")
        }
        val token = UUID.randomUUID().toString()
        active[key] = Claim(token, SystemClock.elapsedRealtime() + LEASE)
        return mapOf("status" to "claimed", "token" to token)
    }

    @Synchronized
    fun finish(context: Context, key: String, token: String, accepted: Boolean): Boolean {
        // A token that no longer matches, for example after the lease expired and another claim
        // replaced it, returns false and changes nothing.
        if (active[key]?.token != token) return false
        try {
            if (!accepted) return true
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            val editor = prefs.edit().putLong(key, now)
            // Drop commit markers older than the retention window.
            prefs.all.forEach { (name, value) ->
                if (value is Long && value < now - RETENTION) editor.remove(name)
            }
            return editor.commit()
        } finally {
            // The lease is released on every path, including a rejected delivery and a failed
            // commit.
            active.remove(key)
        }
    }
}
