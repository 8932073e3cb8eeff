/*
 * WorkManager job that starts the boot-starter service from the application context. If starting
 * throws, it logs the exception and returns failure, which WorkManager does not retry.
 */
package com.wt.poclite.service

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import roboguice.util.Ln

class RestartAppWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        return try {
            BootStarterService.startService(applicationContext)
            Result.success()
        } catch (e: Exception) {
            Ln.e(e, "Failed to restart app")
            Result.failure()
        }
    }
}
