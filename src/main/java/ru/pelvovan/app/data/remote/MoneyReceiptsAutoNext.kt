/*
 * Serializable value held in MoneyReceiptsAuto.next; absent time, kind and families decode to
 * their defaults.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyReceiptsAutoNext(val date: String, val time: String = "06:10", val month: String, val kind: String = "ahead", val families: Int = 0)
