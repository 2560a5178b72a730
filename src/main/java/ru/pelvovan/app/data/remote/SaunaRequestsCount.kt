/*
 * Carries only the count of new requests, which decodes to zero when the key is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SaunaRequestsCount(val new: Int = 0)
