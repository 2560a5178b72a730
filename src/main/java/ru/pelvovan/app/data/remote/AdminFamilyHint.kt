package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Подсказка по family: `kind` — вид подсказки ("none" — без подсказки), `text` — текст
 * подсказки, `family` — связанная family, `similar` — похожие family.
 */
@Serializable
data class AdminFamilyHint(
    val kind: String = "none",
    val text: String? = null,
    val family: HintFamily? = null,
    val similar: List<HintFamily> = emptyList(),
)
