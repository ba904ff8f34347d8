/*
 * Builds hashed references and a one-line diagnostic report for notification troubleshooting. ref
 * turns an identifier into a fixed-length letter string. withRefs appends that string for each
 * UUID in a log message, and the delivery store uses it for inbox file names. snapshot gathers
 * package versions, notification, power and overlay state, channel settings and selected
 * preference flags into one space-separated string. It also records the app version so it can
 * report the version seen before an upgrade.
 */
package pw.ellerix.mrm_alarm

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import java.security.MessageDigest
import java.util.TimeZone

object NotificationDiagnostics {
    // First 16 bytes of the SHA-256 digest, each nibble written as a letter 'a'..'p'.
    fun ref(value: String?) =
        if (value.isNullOrEmpty()) "-" else MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray()).take(16).joinToString("") {
                // Masking with 0xff turns the signed Kotlin Byte into 0..255, so both nibbles fall
                // in 0..15. For example, byte 0x3f becomes 'd' then 'p', and 16 bytes always give
                // 32 letters. Null or empty input yields "-" instead.
                val byte = it.toInt() and 0xff
                charArrayOf(
                    'a' + (byte shr 4), 'a' + (byte and 15)
                ).concatToString()
            }

    fun withRefs(message: String): String {
        val uuid =
            Regex("\\b[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\b")
                .findAll(message).map { it.value }.toSet()
        return if (uuid.isEmpty()) message
        else message + " · refs=" + uuid.joinToString(",") { ref(it) }
    }

    fun snapshot(context: Context): String {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val preferences = context.getSharedPreferences("mrm_notify_diagnostics", Context.MODE_PRIVATE)
        val stored = preferences.getString("version", null)
        val current = packageInfo.versionName + "/" + packageInfo.versionCode
        // On a version change, previous takes the old stored value (null on the very first run)
        // and both values are saved; otherwise the saved previous is reused. For example, stored
        // "1.0/1" and current "1.1/2" give previous "1.0/1", and later calls keep reporting it.
        val previous = if (stored != current) stored else preferences.getString("previous", null)
        if (stored != current) {
            preferences.edit().putString("version", current).putString("previous", previous).apply()
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Only packages visible to this app are listed, filtered by the two name prefixes and
        // sorted by name for a stable order.
        val visiblePackages = context.packageManager.getInstalledPackages(0)
            .filter {
                it.packageName.startsWith("pw.ellerix.mrm_master") ||
                    it.packageName.startsWith("com.ovip.icebergmaster")
            }
            .sortedBy { it.packageName }
            .joinToString("; ") {
                "${it.packageName}=${it.versionName}/${it.versionCode}," +
                    "enabled=${it.applicationInfo?.enabled}," +
                    "installed=${it.firstInstallTime},updated=${it.lastUpdateTime}"
            }
        // Notification channels exist only from API 26, so older devices report "pre26".
        val channels = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.notificationChannels.joinToString(";") {
                "${it.id}:importance=${it.importance},sound=${it.sound != null}," +
                    "vibrate=${it.shouldVibrate()}"
            }
        } else "pre26"
        // Only the six named notification flags are reported, with whatever value types the
        // preferences hold.
        val flags = context.getSharedPreferences("mrm_notify", Context.MODE_PRIVATE).all
            .filterKeys {
                it in setOf(
                    "enabled", "sound", "vibration", "popup", "is_leader", "motivation"
                )
            }
        // fullScreen is reported as true below API 34 without asking the manager, because
        // canUseFullScreenIntent is only called on API 34 and later.
        return "package=${context.packageName} uid=${android.os.Process.myUid()} " +
            "pid=${android.os.Process.myPid()} version=$current " +
            "previous=${previous ?: "first-diagnostic-run"} " +
            "installed=${packageInfo.firstInstallTime} updated=${packageInfo.lastUpdateTime} " +
            "epochMs=${System.currentTimeMillis()} uptimeMs=${SystemClock.elapsedRealtime()} " +
            "timezone=${TimeZone.getDefault().id} " +
            "android=${Build.VERSION.SDK_INT} " +
            "notifications=${NotificationManagerCompat.from(context).areNotificationsEnabled()} " +
            "fullScreen=${Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || manager.canUseFullScreenIntent()} " +
            "powerSave=${power.isPowerSaveMode} idle=${power.isDeviceIdleMode} " +
            "overlay=${Settings.canDrawOverlays(context)} " +
            "batteryUnrestricted=${power.isIgnoringBatteryOptimizations(context.packageName)} " +
            "flags=$flags channels=[$channels] visibleMrm=[$visiblePackages] " +
            "visibility=current-profile-only; hidden/cloned/other-profile packages may be invisible"
    }
}
