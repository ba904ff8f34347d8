package pw.ellerix.mrm_master

import android.content.Context
import android.os.Build
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import dev.fluttercommunity.workmanager.BackgroundWorker

/**
 * Ставит в WorkManager разовую задачу Dart-обработчика `mrm.receiptDrain`
 * для доставки квитанций; требует подключения к сети, а на Android 12+
 * (API 31) запрашивается как expedited с откатом на обычную работу при
 * исчерпании квоты.
 */
object NativeReceiptScheduler {
    private const val TASK = "mrm.receiptDrain"

    fun schedule(context: Context) {
        // Any failure is swallowed, so callers never see an exception.
        try {
            val builder =
                OneTimeWorkRequest.Builder(BackgroundWorker::class.java)
                    .setInputData(
                        Data.Builder()
                            .putString("dev.fluttercommunity.workmanager.DART_TASK", TASK)
                            .build(),
                    )
                    .setConstraints(
                        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                    )
            // Only API 31+ asks for expedited work; older versions get regular work.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            }
            // A pending request under the same name gets this one chained after it; a failed or
            // cancelled chain is replaced.
            WorkManager.getInstance(context).enqueueUniqueWork(TASK, ExistingWorkPolicy.APPEND_OR_REPLACE, builder.build())
        } catch (t: Throwable) {
        }
    }
}
