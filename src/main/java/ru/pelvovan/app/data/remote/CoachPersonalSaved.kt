/*
 * Decodes a save reply: an ok flag and the personal record, each defaulting when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CoachPersonalSaved(
    val ok: Boolean = true,
    val personal: CoachPersonal = CoachPersonal(),
)
