// Stand-in backend: routes of background jobs: the app's APK. (The shift prefetch and the mark
// queue use the coach's session routes.)
// The APK served is the newest record of "releases" (its "apk" field is the file's content).
package ru.pelvovan.backend

internal fun PoolBackend.backgroundRoutes() {
    get("app/apk") {
        val release = table("releases").lastOrNull() ?: throw HttpError(404, "Релиза нет")
        val version = release.str("version") ?: throw HttpError(404, "Релиза нет")
        PoolBackend.Bytes(
            "application/vnd.android.package-archive", release.str("apk").orEmpty().encodeToByteArray(),
            mapOf("Content-Disposition" to "attachment; filename=\"pool-$version.apk\""),
        )
    }
}
