/*
 * Serializable body holding one nullable note string, with no default value.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ReturnRequest(val note: String?)
