/*
 * Serializable request body holding one required text field.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class StaffCallRequest(
    val text: String
)
