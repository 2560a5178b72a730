package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.ReceiptsResponse

/** Квитанции ученика; при ошибке — пустой ответ. */
internal suspend fun ClientViewModel.loadReceipts(athlete: Athlete): ReceiptsResponse =
    runCatching { api.myReceipts(athlete.id) }.getOrElse { ReceiptsResponse() }
