/*
 * Decodes an article listing with rows, a block-type map and rubric options; each absent field
 * decodes as empty.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PoolArticlesResponse(
    val items: List<PoolArticleRow> = emptyList(),
    @SerialName("block_types")
    val blockTypes: Map<String, String> = emptyMap(),
    val rubrics: List<BlogRubricOption> = emptyList(),
)
