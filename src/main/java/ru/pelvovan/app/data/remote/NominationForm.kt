/*
 * Serializable nomination input without id, code or sort; unlike Nomination, rule has no default
 * and must be present.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class NominationForm(
    val title: String,
    val about: String? = null,
    val rule: String,
)
