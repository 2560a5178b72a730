/*
 * Holds one award level, decoded with kotlinx serialization; only title is required.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Cups, rule and reached take their defaults when input omits them.
 */
@Serializable
data class AwardLevel(
  val title: String,
  val cups: Int = 0,
  val rule: String = "",
  val reached: Boolean = false,
)
