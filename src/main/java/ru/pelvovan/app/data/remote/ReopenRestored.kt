/*
 * Serializable record of a period string and two numeric values.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any field is absent.
 */
@Serializable
data class ReopenRestored(val period: String = "", val was: Double = 0.0, val amount: Double = 0.0)
