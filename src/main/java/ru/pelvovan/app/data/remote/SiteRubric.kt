/*
 * Serializable record; keys absent from the input decode as empty text or zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SiteRubric(
    val key: String = "",
    val title: String = "",
    val visitors: Int = 0,
    val today: Int = 0,
    val seconds: Int = 0,
)
