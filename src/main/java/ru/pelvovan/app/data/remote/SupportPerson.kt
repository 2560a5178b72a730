/*
 * Serializable person record with a required id; a missing name decodes as null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SupportPerson(
    val id: String,
    val name: String? = null,
)
