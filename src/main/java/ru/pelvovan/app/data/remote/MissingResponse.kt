/*
 * Holds a decoded list of MissingRow items, which is empty when the reply has no items field.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MissingResponse(val items: List<MissingRow> = emptyList())
