package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** [own] — заданный шифр, [mark] — действующий. */
@Serializable
data class CoachMarkResponse(
    val mark: String? = null,
    val own: String? = null,
)
