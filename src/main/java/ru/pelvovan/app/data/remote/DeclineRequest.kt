/*
 * Serializable body with an optional reason string that is null unless set.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
private data class DeclineRequest(val reason: String? = null)
