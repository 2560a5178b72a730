package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Дорожки на сегодня в сводке; поля не читаются. */
@Serializable
class LaneToday
