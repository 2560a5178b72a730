/*
 * Serializable request body that carries one integer amount.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CoachPaidRequest(val amount: Int)
