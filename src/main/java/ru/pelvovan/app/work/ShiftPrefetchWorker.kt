package ru.pelvovan.app.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import ru.pelvovan.app.App

/**
 * Фоновая подгрузка расписания тренера.
 *
 * Два триггера:
 *  - [prefetchShiftNow] — разовый запуск;
 *  - [keepShiftPrefetchScheduled] — периодический (каждые 3 часа).
 *
 * Не coach → тихо выходим (Result.success).
 * Неудачный refresh → retry (WorkManager сам применит backoff).
 */
class ShiftPrefetchWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * If the app class is not App, the work still succeeds, so WorkManager never retries a run
     * that has nothing to refresh.
     */
    override suspend fun doWork(): Result {
        val app = applicationContext as? App
        val container = app?.container ?: return Result.success()
        // Only the coach role prefetches; every other role succeeds without touching the shift
        // cache.
        if (container.session.role() != "coach") return Result.success()
        return if ((container.shifts.refresh()).let { it }) Result.success() else Result.retry()
    }
}
