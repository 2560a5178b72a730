/*
 * Defines the JSON body for creating an expense, renaming three properties to snake_case keys for
 * the wire format.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so callers can omit them; whether those nulls are written
 * depends on the Json instance's settings.
 */
@Serializable
data class NewExpenseRequest(
    @SerialName("category_id") val categoryId: String,
    val amount: Double,
    @SerialName("spent_on") val spentOn: String? = null,
    @SerialName("coach_id") val coachId: String? = null,
    val comment: String? = null,
)
