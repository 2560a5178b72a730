package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.MaxBotState

/**
 * Defaults give the initial state: no bot data, idle, bar hidden.
 */
data class MaxBotUi(
    val bot: MaxBotState? = null,
    val startUrl: String? = null,
    val busy: Boolean = false,
    /** Whether the MAX invitation bar is hidden; hidden by default. */
    val barHidden: Boolean = true,
    val message: String? = null,
)
