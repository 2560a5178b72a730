package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.MakeupCredit

/** Активные отработки; без оставшихся отработок API не вызывается, при ошибке — пустой список. */
internal suspend fun ClientViewModel.loadMakeupCredits(athlete: Athlete): List<MakeupCredit> =
    if (athlete.makeupLeft <= 0) emptyList()
    else runCatching { api.makeupCredits(athlete.id).items }.getOrElse { emptyList() }
