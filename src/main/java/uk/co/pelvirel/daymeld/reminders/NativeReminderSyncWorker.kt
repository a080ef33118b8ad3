/*
 * A WorkManager coroutine worker that runs one reminder sync on the IO dispatcher and returns the
 * sync's own result as the work result.
 */
package uk.co.pelvirel.daymeld.reminders

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NativeReminderSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): ListenableWorker.Result =
        withContext(Dispatchers.IO) {
            // If the enqueuing code supplied no reason, the sync is labelled "worker".
            val reason = inputData.getString(NativeReminderSmartSync.KEY_REASON) ?: "worker"
            NativeReminderSmartSync.syncNow(applicationContext, reason)
        }
}
