/*
 * Holds one analytics kind with its count, for kotlinx serialization.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when either field is missing.
 */
@Serializable
data class AnalyticsKindCount(
    val kind: String = "",
    val count: Int = 0,
)
