package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Разбор флага администратором: когда и кто. Absent keys decode as null.
 */
@Serializable
data class AbsenceHandled(
    val at: String? = null,
    val by: String? = null,
)
