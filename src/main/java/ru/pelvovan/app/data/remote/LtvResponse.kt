/*
 * Holds a decoded response made of LtvRow items and an optional LtvSummary.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * If the items field is absent, it decodes to an empty list; if summary is absent, it decodes to
 * null.
 */
@Serializable
data class LtvResponse(val items: List<LtvRow> = emptyList(), val summary: LtvSummary? = null)
