/*
 * Immutable snapshot of pool week state: chosen day, loaded week, flags and error.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.PoolWeekResponse

/**
 * open has three states; null means unset, and today() runs on each construction.
 */
data class PoolWeekState(
    val open: Boolean? = null,
    val day: String = today(),
    val loading: Boolean = false,
    val week: PoolWeekResponse? = null,
    val error: String? = null,
    val wholeWeek: Boolean = false,
    val focus: String? = null,
)
