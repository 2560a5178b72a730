package ru.pelvovan.app.data.remote

import ru.pelvovan.app.BuildSettings

/**
 * Проверяет, есть ли на сервере релиз новее установленного.
 * `null` — обновления нет, URL фида не задан, запрос не удался или у релиза нет версии.
 */
class UpdateChecker(private val api: ApiService) {

    suspend fun newerRelease(): AppRelease? {
        if (BuildSettings.updateFeedUrl == null) return null
        // Any failure of the release request counts as no update.
        val release = runCatching { api.appRelease() }.getOrNull() ?: return null
        val version = release.version ?: return null
        // Equal versions give null, because isNewer is strict.
        return release.takeIf { isNewer(version, BuildSettings.appVersion) }
    }
}
