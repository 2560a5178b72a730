/*
 * Kotlinx-serializable lesson count with an optional note that defaults to null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class DisputeMakeupRequest(val lessons: Int, val note: String? = null)
