package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.Certificate

/** Сертификаты ученика; при ошибке — пустой список. */
internal suspend fun ClientViewModel.loadCertificates(athlete: Athlete): List<Certificate> =
    runCatching { api.certificates(athlete.id).items }.getOrElse { emptyList() }
