/*
 * Decodes an account record; absent name or phone keys fall back to defaults.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ReleasedAccount(
    val name: String? = null,
    val phone: String = "",
)
