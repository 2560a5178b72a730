/*
 * Lane settings; absent JSON fields default to four lanes, no names.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LanesConfig(
    val count: Int = 4,
    val names: List<String> = emptyList(),
)
