/*
 * Serializable record of an optional card and a non-null why string.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AnketaKept(val card: String? = null, val why: String = "")
