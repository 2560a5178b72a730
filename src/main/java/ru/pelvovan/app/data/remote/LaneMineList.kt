/*
 * Serializable container for a list of LaneMineItem entries.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * The empty-list default lets payloads with no items field still decode.
 */
@Serializable
data class LaneMineList(val items: List<LaneMineItem> = emptyList())
