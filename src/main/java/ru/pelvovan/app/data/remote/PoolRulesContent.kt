package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Содержимое правил бассейна: пункты правил и медиа. */
@Serializable
data class PoolRulesContent(
    val items: List<PoolRule> = emptyList(),
    val media: List<PoolMediaItem> = emptyList(),
)
