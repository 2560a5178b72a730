package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Property names are the JSON keys, so renaming any field changes the wire format.
 */
@Serializable
data class StartDateChanged(
    val month: String,
    /** Старое значение (до изменения). */
    val was: Double,
    /** Новое значение. */
    val now: Double,
)
