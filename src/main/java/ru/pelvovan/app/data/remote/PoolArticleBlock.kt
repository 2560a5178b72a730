/*
 * Serializable article block with a required type and optional fields that default to null when
 * absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolArticleBlock(
    val type: String,
    val text: String? = null,
    val items: List<String>? = null,
    val ordered: Boolean? = null,
    val id: String? = null,
    val caption: String? = null,
)
