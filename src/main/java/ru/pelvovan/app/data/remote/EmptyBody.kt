package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Пустое тело запроса. */
@Serializable
class EmptyBody
