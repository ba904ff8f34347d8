/*
 * Tests the update channel. It covers reporting the installed build, and validating an APK against
 * directory, package, signature, architecture, manifest and version. It also covers installing
 * through a FileProvider URI, and exporting to Downloads before showing or sharing the file.
 * host.apk writes APK files with chosen attributes. The intents the app starts are read back from
 * host.external.
 */
package pw.ellerix.mrm_master

import android.content.Intent
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val host = Host()

    private fun update(method: String, args: Any? = null) = host.call("pw.ellerix.mrm/update", method, args)

    @Test
    fun reportsTheInstalledBuild() {
        assertEquals(1L, update("getVersionCode").value)
        assertEquals(64, update("getUpdateBits").value)
        assertEquals(mapOf("environment" to "prod", "variant" to "mrm2", "bits" to 64, "version" to 1), update("getInstalledBuildInfo").value)
        assertEquals(false, update("canInstallPackages").value)
        assertTrue((update("getApkDir").value as String).endsWith("/updates"))
        // canInstallPackages is false here, so the request opens the unknown-sources settings
        // screen.
        update("requestInstallPermission")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, host.external.last().action)
    }

    @Test
    fun validatesThenInstallsThroughTheFileProvider() {
        val apk = host.apk("mrm2_2_100.apk")
        // A null code means validation passed for an APK in the updates directory with the given
        // versionCode and bits.
        assertEquals(null, update("validateUpdateApk", mapOf("path" to apk.path, "versionCode" to 2, "bits" to 64)).code)
        assertEquals(null, update("installApk", mapOf("path" to apk.path)).code)
        val install = host.external.last()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://pw.ellerix.mrm_master.fileprovider/updates/mrm2_2_100.apk", install.dataString)
    }

    @Test
    fun refusesForeignStaleAndMismatchedApks() {
        fun refusal(path: String, extra: Map<String, Any> = emptyMap()) =
            update("validateUpdateApk", mapOf("path" to path) + extra).message
        // Copying into filesDir puts a valid APK outside the updates directory, and that alone is
        // refused.
        val outside = host.apk("a.apk").copyTo(java.io.File(host.app.filesDir, "a.apk"))
        assertEquals("Неверный каталог APK", refusal(outside.path))
        // Each following call changes one attribute of an otherwise valid APK, so each message
        // names the one check that fails.
        assertEquals("APK другого приложения", refusal(host.apk("b.apk", packageName = "com.example.other").path))
        assertEquals("Подпись APK отличается от установленного приложения", refusal(host.apk("c.apk", signature = "0bad").path))
        assertEquals("APK для другой архитектуры", refusal(host.apk("d.apk", bits = 86, abi = "x86_64").path))
        assertEquals("Нативная архитектура APK не совпала", refusal(host.apk("e.apk", abi = "armeabi-v7a").path))
        assertEquals("Неверный манифест APK", refusal(host.apk("f.apk", environment = "test").path))
        // The versionCode 3 passed by the caller differs from the APK's own version code, so the
        // APK is refused.
        assertEquals("Номер APK не совпал с каталогом", refusal(host.apk("g.apk").path, mapOf("versionCode" to 3)))
        // An older build may be exported but not installed.
        val old = host.apk("h.apk", version = 0).path
        assertEquals("Для отката нужна возвратная сборка", refusal(old))
        // downloadOnly lifts the rollback rule, so the older build passes validation for export.
        assertEquals(null, refusal(old, mapOf("downloadOnly" to true)))
        // Installing that older build is still refused.
        assertEquals("install_failed", update("installApk", mapOf("path" to old)).code)
    }

    @Test
    fun savesToDownloadsThenShowsAndShares() {
        val apk = host.apk("mrm2_2_100.apk").path
        // A name different from the file's own name is refused with export_failed.
        assertEquals("export_failed", update("saveApkToDownloads", mapOf("path" to apk, "name" to "evil.apk")).code)
        val saved = update("saveApkToDownloads", mapOf("path" to apk, "name" to "mrm2_2_100.apk")).value as Map<*, *>
        assertEquals("mrm2_2_100.apk", saved["name"])
        assertTrue(java.io.File(saved["localPath"] as String).length() > 0)
        assertEquals(null, update("showSavedApk", mapOf("uri" to saved["uri"])).code)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, host.external.last().action)
        assertEquals(null, update("shareSavedApk", mapOf("uri" to saved["uri"])).code)
        // The started intent wraps the ACTION_SEND intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, host.external.last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.action)
        assertEquals("saved_apk_unavailable", update("shareSavedApk", mapOf("uri" to "file://$apk")).code)
    }
}
