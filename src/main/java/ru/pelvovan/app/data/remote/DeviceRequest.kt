/*
 * Serializable device body: token and app are required, platform defaults to "android" and
 * provider to null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRequest(
    val token: String,
    val platform: String = "android",
    val app: String,
    val provider: String? = null,
)
