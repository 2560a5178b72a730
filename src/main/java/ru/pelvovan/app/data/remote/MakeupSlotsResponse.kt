/*
 * Wraps the list of slots found under the JSON key items.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MakeupSlotsResponse(val items: List<MakeupSlot>)
