package ru.pelvovan.app.ui.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Объявление с сайта.
 *
 * [id] — идентификатор объявления.
 */
@Serializable
data class SiteNotice(
    val id: String = "",
    val title: String = "",
    val text: String = "",
    val link: SiteNoticeLink? = null,
    val color: SiteNoticeColor? = null,
    val version: String = "",
    val image: SiteNoticeImage? = null,
    /** Одиночный праздничный эффект; используется, только если [effects] пуст. */
    val effect: String = "none",
    /** Праздничные эффекты. */
    val effects: List<String> = emptyList(),
    @SerialName("effect_mode") val effectMode: String = "once",
    /** Длительность эффекта в секундах. */
    @SerialName("effect_seconds") val effectSeconds: Int = 3,
) {
    /** Эффекты из [effects] (или из [effect], если список пуст), оставленные только среди известных. */
    val effectList: List<String>
        get() = (effects.ifEmpty { listOf(effect) })
            .filter { it in CELEBRATION_EFFECTS }
}
