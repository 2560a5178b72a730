package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Происхождение участника.
 */
@Serializable
data class AddedBy(
    val how: String = "unknown",   // способ добавления
    val name: String? = null,      // кто добавил
    val role: String? = null,      // роль добавившего
    val at: String? = null,        // время добавления
    @SerialName("approved_by")
    val approvedBy: String? = null,// кто одобрил
)
