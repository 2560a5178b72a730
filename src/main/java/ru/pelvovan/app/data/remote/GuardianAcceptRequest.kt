package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Токен из ссылки-приглашения. */
@Serializable
data class GuardianAcceptRequest(val token: String)
