package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Температура воды в бассейне вместе с допустимым диапазоном и значением по умолчанию.
 */
@Serializable
data class PoolWater(
    @SerialName("temp_c") val tempC: Double = 30.0,
    val measured: Boolean = false,
    @SerialName("default_c") val defaultC: Double = 30.0,
    @SerialName("min_c") val minC: Double = 10.0,
    @SerialName("max_c") val maxC: Double = 40.0,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("updated_by") val updatedBy: String? = null,
)
