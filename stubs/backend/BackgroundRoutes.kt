// Stand-in backend: routes of background jobs: app APK, shift prefetch.
package ru.pelvovan.backend

internal fun PoolBackend.backgroundRoutes() {
}
