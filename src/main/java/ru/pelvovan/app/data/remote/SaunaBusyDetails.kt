/*
 * Serializable busy-day details; each field has a default, so a missing JSON key decodes as empty
 * or zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SaunaBusyDetails(
    val reason: String = "",
    val busy: List<SaunaBusyDay> = emptyList(),
    val free: Int = 0,
    val total: Int = 0,
)
