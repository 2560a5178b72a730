/*
 * Serializable season payload; absent fields decode to an empty string and an empty list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class HallResponse(
    val season: String = "",
    val items: List<HallTitle> = emptyList(),
)
