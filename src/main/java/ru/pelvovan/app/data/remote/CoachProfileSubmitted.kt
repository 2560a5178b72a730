package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Ответ на отправку анкеты тренера; поля не читаются. */
@Serializable
class CoachProfileSubmitted
