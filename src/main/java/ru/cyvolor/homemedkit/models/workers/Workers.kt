/*
 * Background work: a daily expiry check, the account sync, and a shared notification helper. The
 * expiry worker reads all medicines and posts one notification listing those whose date has
 * passed; schedule turns its periodic job on or off. The sync worker needs a stored token. On a
 * device with no medicines it first imports the account's copy, then it always uploads a fresh
 * export; any exception marks the run failed.
 */
package ru.cyvolor.homemedkit.models.workers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import ru.cyvolor.homemedkit.R
import ru.cyvolor.homemedkit.models.viewModels.MainViewModel
import ru.cyvolor.homemedkit.network.Account
import ru.cyvolor.homemedkit.utils.Backup
import ru.cyvolor.homemedkit.utils.di.database
import ru.cyvolor.homemedkit.utils.di.preferences

/** Daily: a notification naming the medicines whose expiry date has passed. */
class ExpDateWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val now = System.currentTimeMillis()
        // Unknown dates (-1) fall outside 0..<now and are skipped; a date equal to now does not
        // count as expired yet.
        val expired = database.medicineDAO().getAll().filter { it.expDate in 0..<now }
        // The fixed id makes each day's notification replace the previous one.
        if (expired.isNotEmpty()) notify(
            applicationContext, EXP_DATE_WORK.hashCode(), applicationContext.getString(R.string.text_expired),
            expired.joinToString { it.productName },
        )
        return Result.success()
    }

    companion object {
        const val EXP_DATE_WORK = "exp_date"

        fun schedule(context: Context, on: Boolean) = WorkManager.getInstance(context).run {
            // UPDATE keeps an already enqueued job under this name and applies the new request to
            // it instead of enqueuing a duplicate.
            if (on) enqueueUniquePeriodicWork(
                EXP_DATE_WORK, ExistingPeriodicWorkPolicy.UPDATE,
                PeriodicWorkRequest.Builder(ExpDateWorker::class.java, 1, TimeUnit.DAYS).build(),
            ) else cancelUniqueWork(EXP_DATE_WORK)
        }
    }
}

/** Uploads a copy of the data to the account's storage; a device with no data restores the stored copy first. */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Without a token the run fails at once, before any network call.
        val token = preferences.token ?: return Result.failure()
        return runCatching {
            if (database.medicineDAO().getAll().isEmpty()) {
                // The remote copy is imported only when no medicines exist; an account without a
                // copy (null) skips the import.
                Account.download(token)?.let { Backup.import(applicationContext, it.inputStream()) }
            }
            // The export is written to memory, then its bytes are uploaded; a non-200 upload
            // throws through check and fails the run.
            Account.upload(token, ByteArrayOutputStream().also { Backup.export(applicationContext, it) }.toByteArray())
        }.fold({ Result.success() }, { Result.failure() })
    }

    companion object {
        /**
         * REPLACE cancels a sync in progress and starts a new one under the name MainViewModel
         * watches.
         */
        fun start(context: Context) = WorkManager.getInstance(context).enqueueUniqueWork(
            MainViewModel.SYNC_WORK, ExistingWorkPolicy.REPLACE, OneTimeWorkRequest.from(SyncWorker::class.java),
        )
    }
}

/**
 * One channel id shared by every notification posted through notify.
 */
const val CHANNEL = "reminders"

fun notify(context: Context, id: Int, title: String, text: String, build: NotificationCompat.Builder.() -> Unit = {}) {
    val manager = context.getSystemService(NotificationManager::class.java)!!
    // Re-creating a channel that already exists keeps the user's settings for it, so this runs
    // before every post.
    manager.createNotificationChannel(NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH))
    // build is applied last, so callers can override or add to these defaults.
    manager.notify(id, NotificationCompat.Builder(context, CHANNEL).setSmallIcon(R.drawable.vector_medicine)
        .setContentTitle(title).setContentText(text).setAutoCancel(true).apply(build).build())
}
