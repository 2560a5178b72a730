package ru.pelvovan.app.ui.client

/**
 * Возвращённая тренером заявка: kind, ребёнок, примечание и группа.
 */
data class ReturnedRequest(
    val id: String,
    val kind: String,
    val athleteId: String,
    val note: String?,
    val groupId: String?,
    val groupName: String?,
)
