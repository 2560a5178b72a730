package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Автогенерация квитанций по расписанию. */
@Serializable
data class MoneyReceiptsAuto(val enabled: Boolean = true, val setting: MoneyReceiptsAutoSetting? = null, val next: MoneyReceiptsAutoNext? = null)
