/*
 * Finishes a OneSignal app-id restart. It checks that the relaunch intent targets this package's
 * MainActivity and that the old pid is positive and not its own. It then kills the old process,
 * starts the relaunch 350 ms later, and kills its own process after another 500 ms.
 */
package pw.ellerix.mrm_master

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

class OneSignalRestartActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val relaunch = intent.getParcelableExtra<Intent>("target")
        val oldPid = intent.getIntExtra("oldPid", -1)
        // Any failed check only closes this screen, without killing or relaunching anything.
        if (relaunch == null || relaunch.component?.className != MainActivity::class.java.name ||
            relaunch.component?.packageName != packageName || oldPid <= 0 ||
            oldPid == android.os.Process.myPid()
        ) {
            finish()
            return
        }
        // Kill the old app process, relaunch the main activity, then end this helper process
        android.os.Process.killProcess(oldPid)
        Handler(Looper.getMainLooper()).postDelayed({
            startActivity(relaunch)
            finish()
            Handler(Looper.getMainLooper()).postDelayed({ android.os.Process.killProcess(android.os.Process.myPid()) }, 500)
        }, 350)
    }
}
