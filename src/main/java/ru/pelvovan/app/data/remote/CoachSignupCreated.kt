package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Ответ на заявку тренера; поля не читаются. */
@Serializable
class CoachSignupCreated
