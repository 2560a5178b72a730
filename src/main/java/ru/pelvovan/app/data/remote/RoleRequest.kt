/*
 * Serializable body carrying one role string, which has no default and so must be present.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable data class RoleRequest(val role: String)
