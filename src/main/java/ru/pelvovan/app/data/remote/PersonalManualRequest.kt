/*
 * Serializable record whose date, start, end and clientName must be given; the other fields have
 * defaults.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When encoded, clientName uses the key client_name; people defaults to 1, and phone and note
 * default to null.
 */
@Serializable
data class PersonalManualRequest(
    val date: String,
    val start: String,
    val end: String,
    @SerialName("client_name") val clientName: String,
    val people: Int = 1,
    val phone: String? = null,
    val note: String? = null,
)
