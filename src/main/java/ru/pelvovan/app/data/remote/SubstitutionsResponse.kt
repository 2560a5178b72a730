package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Заявки замены. */
@Serializable
data class SubstitutionsResponse(val items: List<Substitution> = emptyList())
