package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Что прочитано из справки. Все поля опциональны; `doc_date` приходит строкой.
 */
@Serializable
data class CertReadingHint(
    val text: String = "",
    val level: String = "part",
    @SerialName("doc_date") val docDate: String? = null,
)
