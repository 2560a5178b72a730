// Stand-in backend: routes of the owner: analytics, finance, shifts, staff.
package ru.pelvovan.backend

internal fun PoolBackend.ownerRoutes() {
}
