/*
 * Stores in private SharedPreferences which OneSignal app id the app should use, and checks it
 * against the id the OneSignal SDK actually runs with. prepare saves a selection, initializes the
 * SDK with it and marks it verified only when the SDK reports the same id. onProcessStart
 * re-initializes the SDK from the saved selection at each process start. restart relaunches
 * MainActivity through OneSignalRestartActivity, which ends the old process. state reads the SDK's
 * app, subscription and external ids, persists new values, and returns timestamps only while the
 * stored values still match.
 */
package pw.ellerix.mrm_master

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioManager
import android.util.Log

import com.onesignal.OneSignal
import com.onesignal.core.internal.config.ConfigModelStore

import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.withTimeout

import org.json.JSONObject

import pw.ellerix.mrm_alarm.NotifJournal
import pw.ellerix.mrm_alarm.NotificationDiagnostics

object OneSignalAppMigration {
    const val CHANNEL = "pw.ellerix.mrm/onesignal_app"
    const val TEST_EXTRA = "mrm_test_onesignal_app_id"
    private const val PREFS = "mrm.onesignal.migration"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A failing journal write is swallowed, so tracing does not abort the calling step.
     */
    private fun trace(context: Context, message: String) {
        Log.i("MrmOneSignal", message)
        runCatching { NotifJournal.add(context, "OneSignal migration", message) }
    }

    /**
     * Runs only on test builds whose build string has the required prefix, and once per revision,
     * because the revision is stored with the fixture. Clearing the verified id and its timestamp
     * makes state report no appIdUpdatedAt until prepare verifies again; check throws if the
     * commit fails.
     */
    private fun seedManualMigrationCheck(context: Context) {
        val revision = context.getString(R.string.mrm_task_build)
        if (!revision.startsWith("MRM-504-") || !isTestBuild(context)) return
        val prefs = prefs(context)
        if (prefs.getString("manual_fixture_revision", null) == revision) return
        val fixture = "00000000-0000-0000-0000-000000000001"
        check(prefs.edit()
            .putString("selected_app_id", fixture)
            .remove("verified_app_id")
            .remove("app_id_updated_at")
            .putString("manual_fixture_revision", revision)
            .commit())
        trace(context, "manual-fixture revision=$revision selected=$fixture selectedRef=${NotificationDiagnostics.ref(fixture)}")
    }

    /**
     * Trims and lowercases, then keeps the value only if UUID parsing formats it back to the same
     * text. For example, "1-2-3-4-5" parses but formats as a padded form, so it is rejected. Null
     * input gives null.
     */
    fun validId(raw: String?): String? {
        val value = raw?.trim()?.lowercase(Locale.ROOT)
        // Only canonical, non-nil UUIDs are accepted
        return value?.takeIf {
            runCatching { UUID.fromString(it).toString() }.getOrNull() == it &&
                it != "00000000-0000-0000-0000-000000000000"
        }
    }

    /**
     * A missing asset or unparsable JSON counts as not a test build.
     */
    fun isTestBuild(context: Context): Boolean =
        try {
            context.assets.open("build-info.json").bufferedReader().use {
                JSONObject(it.readText()).optString("environment") == "test"
            }
        } catch (e: Exception) {
            false
        }

    /**
     * Seeding runs before the selection is read, so a new fixture takes effect in this same start.
     * Without a valid saved selection the SDK is not initialized here.
     */
    fun onProcessStart(context: Context) {
        seedManualMigrationCheck(context)
        val selected = validId(prefs(context).getString("selected_app_id", null)) ?: return
        OneSignal.initWithContext(context, selected)
        trace(context, "process-start selected=$selected actual=${actualId()} selectedRef=${NotificationDiagnostics.ref(selected)} actualRef=${NotificationDiagnostics.ref(actualId())}")
    }

    /**
     * Null before the SDK is initialized and for any stored value validId rejects.
     */
    fun actualId(): String? = if (!OneSignal.isInitialized) null
    else validId(OneSignal.services.getService(ConfigModelStore::class.java).model.appId)

    /**
     * The selection is committed before initialization, so the next process start uses it even if
     * this call throws. A timeout after 10,000 ms or a false init result throws.
     */
    suspend fun prepare(context: Context, rawId: String?): Map<String, Any?> {
        val selected = requireNotNull(validId(rawId)) { "Invalid OneSignal App ID" }
        check(prefs(context).edit().putString("selected_app_id", selected).commit()) {
            "OneSignal configuration was not saved"
        }
        check(withTimeout(10_000) { OneSignal.initWithContextSuspend(context, selected) }) {
            "OneSignal initialization failed"
        }
        val actual = actualId()
        // Verifies only when the SDK id equals the selection; an SDK already running another id
        // leaves it unverified and the trace shows restart=true. The short-circuit skips the write
        // when already verified, so app_id_updated_at keeps the first verification time.
        if (actual == selected) check(prefs(context).let {
            it.getString("verified_app_id", null) == selected || it.edit()
                .putString("verified_app_id", selected)
                .putLong("app_id_updated_at", System.currentTimeMillis())
                .commit()
        })
        trace(context, "prepare expected=$selected actual=$actual restart=${actual != selected} expectedRef=${NotificationDiagnostics.ref(selected)} actualRef=${NotificationDiagnostics.ref(actual)}")
        return state(context)
    }

    fun state(context: Context, expectedPhone: String? = null): Map<String, Any?> {
        val prefs = prefs(context)
        val actual = actualId()
        val subscription = if (OneSignal.isInitialized) OneSignal.user.pushSubscription.id else null
        // Empty ids and ids starting with "local-" are never persisted; a new real id replaces
        // subscription_id and stamps its time.
        if (!subscription.isNullOrEmpty() && !subscription.startsWith("local-") && subscription != prefs.getString("subscription_id", null)) {
            prefs.edit().putString("subscription_id", subscription)
                .putLong("subscription_updated_at", System.currentTimeMillis())
                .commit()
        }
        val externalId = if (OneSignal.isInitialized) OneSignal.user.externalId else null
        // The identity exists only for a verified app id with real subscription and external ids,
        // e.g. "appId|subId|extId".
        val identity = if (actual != null && actual == prefs.getString("verified_app_id", null) &&
            !subscription.isNullOrEmpty() && !subscription.startsWith("local-") && !externalId.isNullOrEmpty()
        ) "$actual|$subscription|$externalId" else null
        // With an expected phone, a matching external id records the binding and keeps the earlier
        // app_id_bound_at while the identity is unchanged; any mismatch drops bound_identity.
        // Without one, the binding is left as is.
        if (!expectedPhone.isNullOrEmpty()) {
            if (identity != null && externalId == expectedPhone) {
                if (prefs.getString("bound_identity", null) != identity) check(prefs.edit()
                    .putString("bound_identity", identity)
                    .putLong("app_id_bound_at", System.currentTimeMillis())
                    .commit()).also {
                    trace(context, "binding-confirmed appRef=${NotificationDiagnostics.ref(actual)} subscriptionRef=${NotificationDiagnostics.ref(subscription)}")
                }
            } else prefs.edit().remove("bound_identity").commit()
        }
        val updatedAt = prefs.getLong("app_id_updated_at", 0L)
        val subscriptionAt = prefs.getLong("subscription_updated_at", 0L)
        val bindingAt = prefs.getLong("app_id_bound_at", 0L)
        // Each timestamp is reported only while its value still matches the stored one and it is
        // positive, otherwise null. appIdBoundAt also needs externalId to equal expectedPhone, so
        // it is null when no phone is given.
        val result = mapOf(
        "appId" to actual,
        "selectedAppId" to prefs.getString("selected_app_id", null),
        "appIdUpdatedAt" to updatedAt.takeIf { actual == prefs.getString("verified_app_id", null) && updatedAt > 0L },
        "subscriptionId" to subscription,
        "subscriptionUpdatedAt" to subscriptionAt.takeIf { subscription == prefs.getString("subscription_id", null) && subscriptionAt > 0L },
        "appIdBoundAt" to bindingAt.takeIf { identity != null && identity == prefs.getString("bound_identity", null) && externalId == expectedPhone && bindingAt > 0L },
        )
        if (!expectedPhone.isNullOrEmpty() && OneSignal.isInitialized) {
            val aliasMatches = OneSignal.user.externalId == expectedPhone
            Log.i("MrmOneSignal", "identity app=$actual subscription=$subscription appUpdatedAt=${result["appIdUpdatedAt"]} subscriptionUpdatedAt=${result["subscriptionUpdatedAt"]} aliasMatches=$aliasMatches")
        }
        return result
    }

    /**
     * The extra is removed before the build check, so it is consumed even on non-test builds.
     * Returns true only after a valid id is stored; verification state is cleared as in manual
     * seeding.
     */
    fun seedTestFixture(activity: Activity, intent: Intent): Boolean {
        val raw = intent.getStringExtra(TEST_EXTRA) ?: return false
        intent.removeExtra(TEST_EXTRA)
        if (!isTestBuild(activity)) return false
        val fixture = validId(raw) ?: return false
        check(prefs(activity).edit()
            .putString("selected_app_id", fixture)
            .remove("verified_app_id")
            .remove("app_id_updated_at")
            .commit())
        Log.i("MrmOneSignal", "test-fixture selected=$fixture")
        return true
    }

    fun restart(activity: Activity): Boolean {
        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Refuses unless the activity has focus and audio is in normal mode.
        if (!activity.hasWindowFocus() || audio.mode != AudioManager.MODE_NORMAL) return false
        val prefs = prefs(activity)
        val target = validId(prefs.getString("selected_app_id", null)) ?: return false
        val now = System.currentTimeMillis()
        // Skip a repeated restart for the same app id within one minute
        if (prefs.getString("restart_target", null) == target && now - prefs.getLong("restart_at", 0L) in 0..60_000) return false
        check(prefs.edit()
            .putString("restart_target", target)
            .putLong("restart_at", now)
            .commit())
        // Copies the current intent, but forces MainActivity and strips the test extra so the
        // fixture is not applied again; the flags start a fresh task.
        val relaunch = Intent(activity.intent).apply {
            component = ComponentName(activity, MainActivity::class.java)
            removeExtra(TEST_EXTRA)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Passes this process's pid; the helper does nothing when it runs under that same pid.
        activity.startActivity(Intent(activity, OneSignalRestartActivity::class.java)
            .putExtra("target", relaunch)
            .putExtra("oldPid", android.os.Process.myPid()))
        return true
    }

}
