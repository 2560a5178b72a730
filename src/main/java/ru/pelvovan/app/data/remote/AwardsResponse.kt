package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Сводка наград, приходящая с сервера: счётчики медалей, символов, кубков,
 * трофеев и частей маскота, текущий и следующий уровень, а также списки
 * уровней и предметов.
 */
@Serializable
data class AwardsResponse(
    val medals: Int = 0,
    val symbols: Int = 0,
    val cups: Int = 0,
    val trophies: Int = 0,
    val clouds: Int = 0,
    @SerialName("per_cup") val perCup: Int = 10,
    @SerialName("per_trophy") val perTrophy: Int = 10,
    @SerialName("per_mascot") val perMascot: Int = 12,
    @SerialName("to_next_cup") val toNextCup: Int = 10,
    @SerialName("to_next_trophy") val toNextTrophy: Int = 10,
    @SerialName("mascot_parts") val mascotParts: Int = 0,
    @SerialName("mascots_done") val mascotsDone: Int = 0,
    val level: String = "",
    @SerialName("level_rule") val levelRule: String = "",
    @SerialName("next_level") val nextLevel: String? = null,
    @SerialName("next_level_rule") val nextLevelRule: String? = null,
    @SerialName("cups_to_next") val cupsToNext: Int = 0,
    val levels: List<AwardLevel> = emptyList(),
    val items: List<AwardItem> = emptyList()
)
