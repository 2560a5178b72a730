/*
 * Serializable joined, left and net counts; fields absent from input decode as zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable data class AnalyticsFlow(val joined: Int = 0, val left: Int = 0, val net: Int = 0)
