/*
 * Decodes a serialized object whose required items field lists MakeupCredit entries.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MakeupCreditsResponse(
    val items: List<MakeupCredit>,
)
