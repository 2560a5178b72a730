/*
 * Serializable nomination record; when decoded, a missing rule becomes "manual", and a missing
 * about or sort becomes null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class Nomination(
    val id: String,
    val code: String,
    val title: String,
    val about: String? = null,
    val rule: String = "manual",
    val sort: Int? = null,
)
