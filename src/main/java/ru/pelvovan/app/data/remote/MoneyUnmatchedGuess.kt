/*
 * Decodes one athlete record from JSON with kotlinx.serialization, mapping snake_case keys to
 * properties.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so an absent key yields empty text or null.
 */
@Serializable
data class MoneyUnmatchedGuess(
    @SerialName("athlete_id")          val athleteId: String = "",
    @SerialName("athlete_name")        val athleteName: String = "",
    @SerialName("athlete_middle_name") val athleteMiddleName: String? = null,
    @SerialName("account_no")          val accountNo: Int? = null,
    @SerialName("group_name")          val groupName: String? = null,
)
