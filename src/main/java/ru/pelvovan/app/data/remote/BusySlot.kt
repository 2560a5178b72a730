package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Занятый слот тренера в ответе на поиск замены; поля не читаются. */
@Serializable
class BusySlot
