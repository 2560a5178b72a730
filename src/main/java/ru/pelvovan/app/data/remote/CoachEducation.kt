/*
 * Holds a coach's university and faculty as a serializable value object.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Both fields default to empty strings, so decoding succeeds when either field is absent from the
 * input.
 */
@Serializable
data class CoachEducation(
    val university: String = "",
    val faculty: String = ""
)
