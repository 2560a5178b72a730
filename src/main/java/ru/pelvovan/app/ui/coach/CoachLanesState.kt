package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.PoolLanesResponse

/** Состояние дорожек бассейна на выбранный день. */
data class CoachLanesState(
    val day: String = today(),
    val data: PoolLanesResponse? = null,
    val loading: Boolean = false,
    val failed: String? = null,
)
