/*
 * State of one first-month question: target, loaded facts, busy flag, error, picked and requested
 * start.
 */
package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.FirstMonthFacts

internal data class FirstMonthAsk(
    val target: FirstMonthTarget,
    val facts: FirstMonthFacts? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val picking: String? = null,
    val requestedStart: String? = null,
)
