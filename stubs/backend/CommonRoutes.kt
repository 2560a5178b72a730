// Stand-in backend: routes of ui/common screens (notifications, pool info, site notice, guides, staff list, group chats, team room, lane booking, own support).
package ru.pelvovan.backend

internal fun PoolBackend.commonRoutes() {
}
