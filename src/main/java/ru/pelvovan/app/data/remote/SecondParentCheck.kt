/*
 * Wraps a serialized result whose optional match stays null when the field is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SecondParentCheck(val match: SecondParentMatch? = null)
