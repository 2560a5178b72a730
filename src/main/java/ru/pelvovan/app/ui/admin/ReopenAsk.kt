package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.ReopenPreview
import ru.pelvovan.app.data.remote.ReopenResult
import ru.pelvovan.app.data.remote.StaffCertificate

/** Запрос на возобновление по справке. */
data class ReopenAsk(
    val cert: StaffCertificate,
    /** null — разбираем. */
    val preview: ReopenPreview? = null,
    val busy: Boolean = false,
    val done: ReopenResult? = null,
)
