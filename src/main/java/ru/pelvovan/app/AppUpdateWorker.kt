package ru.pelvovan.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.pelvovan.app.data.remote.isNewer

/**
 * Фоновое скачивание свежей версии. Пишет APK-файл, не трогая UI, и сообщает
 * о его готовности уведомлением.
 */
class AppUpdateWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val container = (applicationContext as App).container
        val version = inputData.getString("version") ?: return Result.failure()
        val server = inputData.getString("server") ?: return Result.failure()
        val user = inputData.getString("user") ?: return Result.failure()
        if (!isNewer(version, BuildSettings.appVersion)) return Result.failure()

        // Первая проверка — до тяжёлой работы: сессия могла смениться за время
        // постановки в очередь (выход, другой сервер).
        if (!sameSession(container, server, user)) return Result.failure()

        return try {
            val target = apkFile(applicationContext, id)
            if (!target.isFile) {
                val bytes = container.api.appApk(version)
                // Вторая проверка — после скачивания, до записи и чистки.
                if (!sameSession(container, server, user)) return Result.failure()
                withContext(Dispatchers.IO) {
                    check(bytes.isNotEmpty()) // пустой ответ не признаём файлом
                    target.parentFile?.mkdirs()
                    val part = File(target.parentFile, target.name + ".part")
                    try {
                        part.writeBytes(bytes)
                        check(part.renameTo(target))
                    } finally {
                        part.delete()
                    }
                    // Удаляем файлы обновлений старше 14 дней.
                    val cutoff = System.currentTimeMillis() -
                        TimeUnit.DAYS.toMillis(14)
                    target.parentFile
                        ?.listFiles { f -> f.name.startsWith("pool-update-") && f.lastModified() < cutoff }
                        ?.forEach { it.delete() }
                }
            }

            // Прежде чем объявлять файл готовым, окончательно сверяем сессию.
            // Сбой уведомления не делает работу неудачной.
            if (!sameSession(container, server, user)) return Result.failure()
            runCatching { notifyReady(applicationContext, id, target) }
            Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (runAttemptCount < 2) Result.retry() else Result.failure()
        }
    }

    /** Сервер и пользователь всё ещё те же, что были при постановке. */
    private suspend fun sameSession(container: PoolContainer, server: String, user: String): Boolean =
        container.session.server() == server &&
            (container.session.userId().orEmpty()) == user &&
            container.session.access() != null
}
