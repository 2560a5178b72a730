/*
 * Response model holding two maps from string keys to integers; a field missing from the payload
 * decodes as an empty map.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class TileFresh(
    val items: Map<String, Int> = emptyMap(),
    val waiting: Map<String, Int> = emptyMap(),
)
