package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Шифр тренера в расписании; пусто — считается сам. */
@Serializable
data class CoachMarkRequest(val mark: String?)
