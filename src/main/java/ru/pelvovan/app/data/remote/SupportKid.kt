package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Ребёнок в сообщении. */
@Serializable
data class SupportKid(val name: String = "")
