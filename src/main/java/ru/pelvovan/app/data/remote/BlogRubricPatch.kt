/*
 * Serializable payload whose title and active both default to null, so either can be left unset.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class BlogRubricPatch(
    val title: String? = null,
    val active: Boolean? = null,
)
