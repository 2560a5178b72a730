/*
 * Decodes an athlete entry from JSON; missing fields default to empty strings or null, and the
 * JSON key account_no fills accountNo.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DocAthlete(
    val id: String = "",
    val name: String = "",
    val group: String? = null,
    @SerialName("account_no") val accountNo: Int? = null,
)
