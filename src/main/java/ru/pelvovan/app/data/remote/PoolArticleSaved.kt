/*
 * Decodes a saved-article reply; ok defaults to true when omitted.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolArticleSaved(
    val ok: Boolean = true,
    val article: PoolArticle,
)
