package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Компакт-ссылка на сауну. */
@Serializable
data class SaunaRoomRef(
    val id: String = "",
    val title: String = "",
    val active: Boolean = true,
)
