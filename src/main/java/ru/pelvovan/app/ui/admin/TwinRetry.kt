package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.FirstMonthChoice
import ru.pelvovan.app.data.remote.PoolRequest

/** Что довести по двойникам. */
data class TwinRetry(
    val request: PoolRequest,
    val note: String? = null,
    val firstMonth: FirstMonthChoice? = null,
    val familyUserId: String? = null,
    val message: String = "",
)
