// Stand-in backend: routes of admin sections: chats, blog and news, pool settings and announcements, sauna.
package ru.pelvovan.backend

internal fun PoolBackend.contentRoutes() {
}
