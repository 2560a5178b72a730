package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Телефон с названием. */
@Serializable
data class PoolPhone(
    val title: String = "",
    val phone: String = "",
)
