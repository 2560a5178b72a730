/*
 * Serializable body with one field, a string temperature under the temp_c key.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PoolWaterBody(
    @SerialName("temp_c") val tempC: String,
)
