/*
 * Offers two fixed API servers and picks the default from build settings.
 */
package ru.pelvovan.app.data.remote

import ru.pelvovan.app.BuildSettings

enum class ServerChoice(
    val key: String,
    val title: String,
    val baseUrl: String,
    val hint: String,
) {
    LOCAL(
        key = "local",
        title = "Локальный",
        baseUrl = BuildSettings.apiBaseUrl,
        hint = BuildSettings.apiBaseUrl.removePrefix("http://").removePrefix("https://").trimEnd('/'),
    ),
    REMOTE(
        key = "remote",
        title = "Внешний",
        baseUrl = "https://swim-club.example/api/v1/",
        hint = "swim-club.example",
    );

    companion object {
        /**
         * Falls back to LOCAL if the configured key matches no entry.
         */
        val DEFAULT: ServerChoice =
            entries.firstOrNull { it.key == BuildSettings.defaultServer } ?: LOCAL

        /**
         * Null or unknown keys return DEFAULT rather than failing.
         */
        fun byKey(key: String?): ServerChoice = entries.firstOrNull { it.key == key } ?: DEFAULT
    }
}
