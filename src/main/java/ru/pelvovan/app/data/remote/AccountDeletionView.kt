/*
 * Models a serialized answer on whether an account can be deleted.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to the defaults, so deletion is refused with no warnings and days is 30.
 */
@Serializable
data class AccountDeletionView(
    @SerialName("can_delete")
    val canDelete: Boolean = false,
    val refusal: String? = null,
    val warnings: List<String> = emptyList(),
    val days: Int = 30,
)
