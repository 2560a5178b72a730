package ru.pelvovan.app.ui.admin.sections

import kotlinx.serialization.Serializable

// ── Сериализация формы (kotlinx) ──────────────────────────────────────

@Serializable
private data class ArticleForm(
    val title: String = "",
    val lead: String = "",
    val coverId: String? = null,
    val blocks: List<BlockForm> = emptyList(),
    val published: Boolean = false,
    val next: Int = 0,
    val rubricId: String? = null,
)
