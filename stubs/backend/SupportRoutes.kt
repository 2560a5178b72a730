// Stand-in backend: routes of support inbox, accountant, search.
package ru.pelvovan.backend

internal fun PoolBackend.supportRoutes() {
}
