/*
 * Holds one kotlinx-serializable record where only period is required; absent fields decode to
 * their defaults.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The input key rolled_into_current fills rolledIntoCurrent, and a missing how decodes as "kept".
 */
@Serializable
data class FirstMonthIssued(
    val period: String,
    val label: String? = null,
    val amount: Double? = null,
    val how: String = "kept",
    @SerialName("rolled_into_current") val rolledIntoCurrent: Boolean = false,
)
