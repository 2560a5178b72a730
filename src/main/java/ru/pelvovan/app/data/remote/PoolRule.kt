/*
 * A single pool rule with a title and text, listed in PoolRulesContent's items.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so serialized input may leave either one out.
 */
@Serializable
data class PoolRule(
    val title: String = "",
    val text: String = "",
)
