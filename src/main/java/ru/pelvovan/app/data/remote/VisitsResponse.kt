/*
 * Serializable wrapper for a list of visits; items has no default, so the input must include it.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class VisitsResponse(val items: List<Visit>)
