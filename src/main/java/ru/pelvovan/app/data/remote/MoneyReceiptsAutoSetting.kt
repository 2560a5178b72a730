/*
 * Holds an enabled flag plus optional changed_by_name and changed_at strings, which default to
 * null when the JSON leaves them out.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoneyReceiptsAutoSetting(
    val enabled: Boolean,
    @SerialName("changed_by_name") val changedByName: String? = null,
    @SerialName("changed_at") val changedAt: String? = null,
)
