// Stand-in backend: routes of the client (parent) role.
package ru.pelvovan.backend

internal fun PoolBackend.clientRoutes() {
}
