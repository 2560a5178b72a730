/*
 * Serializable optional from and to strings, each null when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AnketaChange(val from: String? = null, val to: String? = null)
