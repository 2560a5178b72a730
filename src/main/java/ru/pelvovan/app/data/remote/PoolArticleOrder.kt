/*
 * Serializable, module-internal holder for a list of id strings.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class PoolArticleOrder(val ids: List<String>)
