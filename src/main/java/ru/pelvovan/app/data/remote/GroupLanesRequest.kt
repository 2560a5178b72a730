package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Число дорожек группы и ответы, с кем делить дорожку. */
@Serializable
data class GroupLanesRequest(
    val lanes: Int,
    val share: List<LaneShareAnswer>? = null,
)
