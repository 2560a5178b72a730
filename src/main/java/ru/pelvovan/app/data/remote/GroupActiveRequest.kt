package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Тело запроса на смену активности группы. */
@Serializable
data class GroupActiveRequest(val active: Boolean)
