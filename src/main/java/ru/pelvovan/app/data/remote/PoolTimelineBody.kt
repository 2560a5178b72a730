/*
 * Wraps a timeline form in a serializable body holding it as its only field.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Encodes as an object with a single "value" property containing the form.
 */
@Serializable internal data class PoolTimelineBody(
    val value: PoolTimelineForm
)
