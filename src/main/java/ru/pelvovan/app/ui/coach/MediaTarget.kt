package ru.pelvovan.app.ui.coach

/** Кому уходит показ: группа, при необходимости занятие и ребёнок, и подписи для экрана отправки. */
data class MediaTarget(
    val groupId: String,
    val groupName: String,
    val sessionId: String? = null,
    /** null — показ для всей группы, иначе для одного ребёнка. */
    val athleteId: String? = null,
    val athleteName: String? = null,
    val parentName: String? = null,
    val whenText: String? = null,
) {
    /** Показ адресован одному ребёнку, а не всей группе. */
    val personal: Boolean get() = athleteId != null

    /** Ключ ленты: группа и занятие. */
    val feedKey: String get() = "$groupId|${sessionId.orEmpty()}"

    /** Ключ задачи отправки: лента и ребёнок. */
    val jobKey: String get() = "$feedKey|${athleteId.orEmpty()}"
}
