/*
 * Feeds pushes through host.push and checks what can be observed from outside. That covers
 * serviceCommand calls to Dart, the mrm_native_pending.txt file, notifications posted on the info
 * channel, receipt files under mrm_native_receipts and receiptDrain tasks sent to Dart. Flags on
 * notify_prefs decide which info pushes are shown and under which scope receipts are filed. Each
 * test has its own Host, closed afterwards, so files and flags do not carry over.
 */
package pw.ellerix.mrm_master

import android.app.NotificationManager
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushesTest {
    private val host = Host()

    @After
    fun close() = host.close()

    private fun flags(vararg flags: Pair<String, Any>) = host.call("pw.ellerix.mrm/notify_prefs", "setFlags", mapOf(*flags))

    /**
     * Strips the prefix so that only command names are compared, in delivery order.
     */
    private fun commands() = host.dartCalls.filter { it.startsWith("serviceCommand ") }.map { it.removePrefix("serviceCommand ") }

    private fun pending() = File(host.app.filesDir, "mrm_native_pending.txt").readText()

    private fun posted() = shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { "${it.channelId} ${it.extras.getCharSequence("android.title")}" }

    /**
     * Reduces each receipt file's JSON to scope:pushId. A missing directory counts as no receipts.
     */
    private fun receipts() = File(host.app.filesDir, "mrm_native_receipts").listFiles().orEmpty()
        .map { JSONObject(it.readText()).let { r -> "${r.getString("scope")}:${r.getString("pushId")}" } }.toSet()

    /**
     * Counts onResultSend calls whose text names the mrm.receiptDrain task.
     */
    private fun drains() = host.dartCalls.count { it.startsWith("onResultSend ") && it.contains("DART_TASK=mrm.receiptDrain") }

    @Test
    fun serviceCommandsReachDartAndPendingFileOnce() {
        host.push("ReportPosition", "s-1")
        // The same push id sent twice reaches Dart only once.
        host.push("ReportPosition", "s-1")
        host.push("ClearCache", "s-2")
        host.push("UserBlocked", "s-3")

        assertEquals(listOf("ReportPosition", "ClearCache", "UserBlocked"), commands())
        // The pending file holds the command types comma-separated, in arrival order.
        assertEquals("ReportPosition,ClearCache,UserBlocked", pending())
    }

    @Test
    fun serviceCommandIgnoresNotificationSettingsAndIsFiledOncePerType() {
        flags("enabled" to false)
        host.push("ClearCache", "s-1")
        host.push("ClearCache", "s-2")

        // Both distinct ids reach Dart even with notifications disabled, yet the pending file
        // lists ClearCache only once.
        assertEquals(listOf("ClearCache", "ClearCache"), commands())
        assertEquals("ClearCache", pending())
    }

    @Test
    fun infoPushesPostOnInfoChannel() {
        host.push("TopSumMotivation", "m-1", title = "Итоги дня")
        host.push("PushDiagnostics", "d-1", title = "Проверка пуша")

        assertEquals(setOf("mrm_info Итоги дня", "mrm_info Проверка пуша"), posted().toSet())
    }

    @Test
    fun settingsSuppressInfoPushes() {
        flags("motivation" to false)
        host.push("TopSumMotivation", "m-1", title = "Итоги дня")
        host.push("PushDiagnostics", "d-1", title = "Проверка пуша")
        // Turning motivation off suppresses only TopSumMotivation; the diagnostics push still
        // posts.
        assertEquals(listOf("mrm_info Проверка пуша"), posted())

        flags("enabled" to false)
        host.push("PushDiagnostics", "d-2", title = "Проверка пуша 2")
        // With notifications disabled the diagnostics push is suppressed too, so the list is
        // unchanged.
        assertEquals(listOf("mrm_info Проверка пуша"), posted())
    }

    @Test
    fun receiptSnapshotAndDrainWorkerPerPush() {
        flags("receiptScope" to "acc-1")
        host.push("TopSumMotivation", "m-1")

        assertEquals(setOf("acc-1:m-1"), receipts())
        assertEquals(1, drains())
    }

    @Test
    fun receiptsNeedScopeSkipDiagnosticsAndAreKeptPerScope() {
        host.push("ReportPosition", "s-1")
        // Without a receiptScope no receipt is written and no drain is scheduled.
        assertEquals(emptySet<String>(), receipts())
        assertEquals(0, drains())

        flags("receiptScope" to "acc-1")
        host.push("PushDiagnostics", "d-1")
        host.push("ClearCache", "s-2")
        host.push("ClearCache", "s-2")
        flags("receiptScope" to "acc-2")
        host.push("ClearCache", "s-2")

        // d-1 is a diagnostics push and gets no receipt. s-2 is kept once per scope, so the repeat
        // under acc-1 adds nothing, while the push under acc-2 adds a second receipt.
        assertEquals(setOf("acc-1:s-2", "acc-2:s-2"), receipts())
        assertEquals(3, drains())
    }
}
