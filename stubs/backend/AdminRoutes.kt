// Stand-in backend: routes of admin and owner: clients, athlete card, new client, subscriptions, groups, inbox.
package ru.pelvovan.backend

internal fun PoolBackend.adminRoutes() {
}
