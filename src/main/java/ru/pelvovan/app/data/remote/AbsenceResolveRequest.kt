package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Тело запроса с выбранным типом отсутствия.
 *
 *  - [outcome] — stable-id типа отсутствия;
 *  - [note] — произвольная пометка; nullable.
 */
@Serializable
data class AbsenceResolveRequest(
    val outcome: String,
    val note: String? = null,
)
