package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.TwinCandidate

/** Найденные двойники. */
data class TwinsFound(val twins: List<TwinCandidate>, val message: String? = null)
