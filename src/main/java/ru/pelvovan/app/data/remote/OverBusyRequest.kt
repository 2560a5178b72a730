/*
 * Serializable request body that carries a single boolean allow flag.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class OverBusyRequest(val allow: Boolean)
