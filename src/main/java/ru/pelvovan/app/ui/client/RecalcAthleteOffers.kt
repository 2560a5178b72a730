package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.RecalcOffers
import ru.pelvovan.app.data.remote.recalcOffers

/** Комплекты отработок; при ошибке — null. */
internal suspend fun ClientViewModel.recalcAthleteOffers(athlete: Athlete): RecalcOffers? =
    runCatching { api.recalcOffers(athlete.id) }.getOrNull()
