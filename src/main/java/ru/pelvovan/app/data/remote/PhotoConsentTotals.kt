package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Every count defaults to zero, so fields absent from JSON decode as 0.
 */
@Serializable
data class PhotoConsentTotals(
    val allowed: Int = 0,
    val refused: Int = 0,
    val unasked: Int = 0,
    val families: Int = 0,
    val answered: Int = 0,
)
