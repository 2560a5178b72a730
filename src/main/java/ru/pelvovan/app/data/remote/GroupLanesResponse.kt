package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Ответ на смену числа дорожек группы; поля не читаются. */
@Serializable
class GroupLanesResponse
