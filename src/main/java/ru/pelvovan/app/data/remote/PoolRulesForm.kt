/*
 * Serializable form holding a list of PoolRule items and media strings.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Neither list has a default, so decoding fails if either key is missing.
 */
@Serializable
data class PoolRulesForm(
    val items: List<PoolRule>,
    val media: List<String>,
)
