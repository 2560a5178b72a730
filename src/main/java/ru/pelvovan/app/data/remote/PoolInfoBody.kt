package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Body wrapper for a [PoolInfoForm]: `{ "value": { ... } }`.
 */
@Serializable
internal data class PoolInfoBody(val value: PoolInfoForm)
