/*
 * Serializable money-issue response; defaults apply when decoded input omits a field.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyIssued(
    val ok: Boolean = true,
    val issued: Int = 0,
    val resent: Boolean = false,
)
