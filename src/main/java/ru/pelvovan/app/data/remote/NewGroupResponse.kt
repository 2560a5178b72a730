/*
 * Decoded response with an id and a slot count that defaults to 0.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class NewGroupResponse(val id: String, val slots: Int = 0)
