/*
 * Wraps a deserialized items list, which defaults to empty when the key is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable data class PlansResponse(val items: List<PlanItem> = emptyList())
