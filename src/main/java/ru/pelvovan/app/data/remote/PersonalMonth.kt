package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** One month's personal totals. */
@Serializable
data class PersonalMonth(
    val month: String,
    val held: Int = 0,
    val ahead: Int = 0,
    val people: Int = 0,
)
