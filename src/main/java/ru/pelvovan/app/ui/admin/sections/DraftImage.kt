package ru.pelvovan.app.ui.admin.sections

/** Одна картинка черновика: id вложения, MIME-тип и размер. */
data class DraftImage(
    val id: String,
    val mime: String? = null,
    val size: Long? = null,
)
