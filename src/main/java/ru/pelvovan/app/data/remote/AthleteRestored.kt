package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Ответ на восстановление спортсмена из архива; поля не читаются. */
@Serializable
class AthleteRestored
