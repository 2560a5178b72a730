package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.data.remote.MediaFile
import ru.pelvovan.app.data.remote.MediaPost
import ru.pelvovan.app.ui.client.nameGenitive

/** Неотозванные отправки, адресованные именно этой цели: одному ребёнку или всей группе. */
internal fun List<MediaPost>.sentFor(target: MediaTarget): List<MediaPost> = filter {
    // A group target matches only posts with no athlete, so posts for one child never appear in
    // the group list.
    !it.revoked && if (target.athleteId != null) it.athleteId == target.athleteId else it.athleteId == null
}

/**
 * An empty list counts as photo.
 */
internal fun mediaWhat(files: List<MediaFile>): String {
    val video = files.any { it.isVideo }
    val photo = files.any { !it.isVideo }
    return when {
        video && photo -> "фото и видео"
        video -> "видео"
        else -> "фото"
    }
}

/**
 * Родительный падеж имени ребёнка из полного имени.
 *
 * Сначала смотрится таблица исключений, затем общее склонение для имён на кириллице;
 * прочие имена возвращаются без изменений.
 */
internal fun mediaChildGenitive(full: String): String {
    // Blank input leaves no words, so the name comes back as an empty string.
    val parts = full.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    // Из нескольких слов берётся второе, иначе единственное.
    val given = if (parts.size > 1) parts[1] else parts.firstOrNull().orEmpty()
    MEDIA_GENITIVE[given]?.let { return it }
    val last = given.lastOrNull()?.lowercaseChar()
    // The letter ё sits outside the а..я range, so it needs its own check.
    val cyrillic = (last != null && last in 'а'..'я') || given.lastOrNull()?.lowercaseChar() == 'ё'
    if (!cyrillic) return given // не кириллица: склонять нечем
    return nameGenitive(given)
}

/** «маме» или «папе», если в имени есть узнаваемое отчество, иначе «родителю». */
internal fun mediaParentWord(name: String?): String {
    val words = (name ?: "").trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    // женские отчества
    val female = Regex("(овна|евна|ична|инична|кызы)$", RegexOption.IGNORE_CASE)
    // мужские отчества
    val male = Regex("(ович|евич|ьич|оглы|улы)$", RegexOption.IGNORE_CASE)
    // Female endings are tried first, so any word with one decides the result.
    if (words.any { female.containsMatchIn(it) }) return "маме"
    if (words.any { male.containsMatchIn(it) }) return "папе"
    return "родителю"
}

/** Подпись кнопки отправки. */
internal fun mediaSendLabel(send: MediaSendState): String = when {
    // The personal label depends on athleteName, not athleteId.
    send.target.athleteName != null -> "Отправить ${mediaParentWord(send.target.parentName)} " +
        mediaChildGenitive(send.target.athleteName)
    else -> when (val families = send.families) {
        // An unknown or non-positive family count falls back to the whole-group wording.
        null -> "Отправить всей группе"
        else -> if (families <= 0) "Отправить всей группе"
        else "Отправить ${plural(families, "семье", "семьям", "семьям")}"
    }
}

/** Пояснение, кто увидит показ. */
internal fun mediaWhoSees(target: MediaTarget): String = if (target.personal) {
    "Увидит только родитель этого ребёнка. Показ живёт две недели, потом уходит сам."
} else {
    "Увидят родители всех записанных в группу. Показ живёт две недели, потом уходит сам."
}

/** Сообщение после успешной отправки; ноль получателей называется отдельно. */
internal fun mediaSentToast(recipients: Int, visibleUntil: String?): String = if (recipients <= 0) {
    "Отправлено, но получателей нет: родитель не может войти в приложение."
} else {
    // With no visibleUntil the date suffix is dropped.
    val until = visibleUntil?.let { ". Видно до ${formatDate(it)}" }.orEmpty()
    "Отправлено: ${plural(recipients, "получатель", "получателя", "получателей")}$until"
}

// Имена, которые общее склонение не покрывает.
private val MEDIA_GENITIVE = mapOf("Павел" to "Павла", "Лев" to "Льва", "Пётр" to "Петра", "Петр" to "Петра")
