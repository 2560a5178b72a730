/*
 * Wraps a JSON items list, which decodes as empty when the key is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyUnmatchedResponse(val items: List<MoneyUnmatched> = emptyList())
