/*
 * Carries a result decoded with kotlinx.serialization, where the key main_parent fills mainParent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys absent from the input take these defaults, so an empty object decodes with ok true, already
 * false and withdrawn 0.
 */
@Serializable
data class GuardianAskResult(
    val ok: Boolean = true,
    val id: String? = null,
    val status: String? = null,
    val already: Boolean = false,
    val withdrawn: Int = 0,
    val child: String? = null,
    @SerialName("main_parent") val mainParent: String? = null,
    val text: String? = null,
)
