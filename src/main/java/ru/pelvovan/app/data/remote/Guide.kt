/*
 * Serializable guide record where a missing published field decodes as true and a missing video as
 * null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class Guide(
    val id: String = "",
    val title: String = "",
    val body: String = "",
    val published: Boolean = true,
    val video: GuideVideo? = null,
)
