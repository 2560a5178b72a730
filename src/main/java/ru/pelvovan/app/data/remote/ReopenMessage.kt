/*
 * Serializable title and text pair; either field missing from input decodes as an empty string.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ReopenMessage(
    val title: String = "",
    val text: String = ""
)
