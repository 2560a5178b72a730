/*
 * Serializable request body that carries one text string to a remote call.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class TextRequest(val text: String)
