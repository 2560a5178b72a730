// Stand-in backend: routes of the coach role.
package ru.pelvovan.backend

internal fun PoolBackend.coachRoutes() {
}
