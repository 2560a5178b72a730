/*
 * Decodes one busy entry, where absent day or time becomes empty.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SaunaBusyDay(
    val day: String = "",
    val time: String = "",
    val name: String? = null,
)
