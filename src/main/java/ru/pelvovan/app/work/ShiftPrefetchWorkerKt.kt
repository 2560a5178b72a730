/*
 * Enqueues ShiftPrefetchWorker with WorkManager in two ways, both allowed to run only while a
 * network connection is available. The one-time request replaces any queued run under its unique
 * name. The periodic request runs every 3 hours and leaves an existing schedule in place. The two
 * requests use different unique names, so one never replaces or keeps the other.
 */
@file:JvmName("ShiftPrefetchWorkerKt")

package ru.pelvovan.app.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Разовый прогрев кэша дежурств; заменяет уже стоящий в очереди запуск. */
fun prefetchShiftNow(context: Context) {
    val req = OneTimeWorkRequestBuilder<ShiftPrefetchWorker>()
        .setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        )
        .build()
    // With REPLACE, calling this twice in a row leaves only the second request under
    // "shift-prefetch-now". The earlier one is cancelled, even if it is already running.
    WorkManager.getInstance(context).enqueueUniqueWork(
        "shift-prefetch-now",
        ExistingWorkPolicy.REPLACE,
        req,
    )
}

/**
 * Периодическая подгрузка (каждые 3 часа), только при `NetworkType.CONNECTED`.
 * Уже запланированная работа сохраняется.
 */
fun keepShiftPrefetchScheduled(context: Context) {
    // With KEEP, a repeated call, for example on every app start, does not restart the 3-hour
    // period. If "shift-prefetch" already exists, the new request is dropped.
    val req = PeriodicWorkRequestBuilder<ShiftPrefetchWorker>(3, TimeUnit.HOURS)
        .setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        )
        .build()
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        "shift-prefetch",
        ExistingPeriodicWorkPolicy.KEEP,
        req,
    )
}
