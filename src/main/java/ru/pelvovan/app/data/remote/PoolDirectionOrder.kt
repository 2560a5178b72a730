/*
 * Serializes a list of direction ids under one ids key; internal keeps it inside this module.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class PoolDirectionOrder(val ids: List<String>)
