/*
 * Decides once per process, from the environment field of the bundled build-info.json asset,
 * whether notifications are silent, and derives a separate silent channel id from a production id.
 */
package pw.ellerix.mrm_alarm

import android.content.Context
import org.json.JSONObject

internal object TestNotificationPolicy {
    @Volatile private var cachedSilent: Boolean? = null

    fun isSilent(context: Context): Boolean {
        cachedSilent?.let { return it }
        val silent = try {
            context.applicationContext.assets.open("build-info.json").bufferedReader().use {
                JSONObject(it.readText()).getString("environment") != "prod"
            }
        } catch (_: Exception) {
            // A missing or unreadable asset, or one without an environment field, counts as
            // silent.
            true
        }
        cachedSilent = silent
        return silent
    }

    fun channel(context: Context, productionId: String): String =
        if (isSilent(context)) "${productionId}_test_silent" else productionId
}
