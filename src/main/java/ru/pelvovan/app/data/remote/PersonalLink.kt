package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Ссылка личного календаря тренера; поля не читаются. */
@Serializable
class PersonalLink
