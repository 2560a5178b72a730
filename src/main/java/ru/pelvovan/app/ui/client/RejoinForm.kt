package ru.pelvovan.app.ui.client

import ru.pelvovan.app.ui.common.StartChoice

/** Черновик повторной записи ребёнка. */
data class RejoinForm(
    val athleteId: String,
    val groupId: String? = null,
    val start: StartChoice = StartChoice(),
    val error: String? = null,
    /** Анкета ребёнка для предзаполнения повторной записи. */
    val anketa: Map<String, String>? = null,
    val anketaChecked: Boolean = false,
)
