/*
 * Holds one expense record decoded from JSON by kotlinx.serialization.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; any other absent key takes its default, and amount stays a string that
 * defaults to "0".
 */
@Serializable
data class ExpenseItem(
    val id: String,
    val amount: String = "0",
    @SerialName("spent_on") val spentOn: String? = null,
    val comment: String? = null,
    val category: String = "",
    val kind: String? = null,
    @SerialName("coach_name") val coachName: String? = null,
    @SerialName("group_name") val groupName: String? = null,
)
