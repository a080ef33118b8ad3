/*
 * Runs push-token registration as background work on the IO dispatcher. The reason comes from the
 * input data and defaults to push-registration. The work result is whatever registerPushTokenNow
 * returns.
 */
package uk.co.pelvirel.daymeld.reminders

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NativePushRegistrationWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): ListenableWorker.Result = withContext(Dispatchers.IO) {
        val reason = inputData.getString(NativeReminderSmartSync.KEY_REASON) ?: "push-registration"
        NativeReminderSmartSync.registerPushTokenNow(applicationContext, reason)
    }
}
