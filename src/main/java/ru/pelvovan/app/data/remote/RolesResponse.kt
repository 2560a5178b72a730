/*
 * Serializable reply listing role strings, where missing fields decode as ok true and an empty
 * list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RolesResponse(val ok: Boolean = true, val roles: List<String> = emptyList())
