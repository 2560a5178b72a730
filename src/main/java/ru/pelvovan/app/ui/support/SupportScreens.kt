package ru.pelvovan.app.ui.support

import androidx.compose.ui.graphics.Color
import io.ktor.client.plugins.ResponseException
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.data.remote.SupportKnownClient
import ru.pelvovan.app.data.remote.SupportThread
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.ui.admin.kidNoText

// ───────── статусы обращения ─────────
/** Человеческие слова статуса обращения. null — статус неизвестен. */
fun supportStatusWord(status: String?): String? = when (status) {
    "new" -> "Заявка"
    "working" -> "В работе"
    "done" -> "Отработано"
    else -> null
}

/**
 * Unknown or null statuses get the neutral Info tone; only new threads are marked critical.
 */
fun supportStatusTone(status: String?): RowStatus = when (status) {
    "new" -> RowStatus.Crit
    "done" -> RowStatus.Ok
    else -> RowStatus.Info
}

/** Кнопки смены статуса обращения: новое — взять в работу или отработать;
 *  в работе — отработать; отработанное — только вернуть в заявки. */
fun supportStatusActions(status: String?): List<Pair<String, String>> = when (status) {
    "working" -> listOf("done" to "Отработано")
    "done" -> listOf("new" to "Вернуть в заявки")
    else -> listOf("working" to "Взять в работу", "done" to "Отработано")
}

/** Можно ли отдать обращение администратору. Гостю и уже отработанное — нельзя.
 *  Если известен флаг [forwardable], решает он, иначе — только обращения без роли. */
fun supportCanForward(guest: Boolean, role: String?, status: String?, forwardable: Boolean? = null): Boolean =
    !guest && status != "done" &&
        (forwardable ?: (supportRoleLabel(role) == null))

/**
 * Переводит ошибку пересылки обращения администратору в человеческие слова для тоста.
 *
 * 404 с текстом «Cannot …» или «Не найдено» означает, что на сервере ещё нет маршрута
 * пересылки; все остальные ошибки отдаются общим переводом.
 */
suspend fun supportForwardError(e: Throwable): String {
    // The HTTP code is read separately from the mapped text, so errors that are not HTTP errors
    // keep their general wording even if their text matches.
    val mapped = e.userMessage()
    val code = (e as? ResponseException)?.response?.status?.value
    // Both conditions must hold: a 404 with any other text, or "Cannot …" with any other code,
    // returns the general translation unchanged.
    return if (code == 404 && (mapped.startsWith("Cannot ") || mapped == "Не найдено")) {
        "Сервер ещё не обновлён: «Передать администратору» заработает после выкладки"
    } else mapped
}

private const val WRITE_ADMIN = "pick-admin"

private const val WRITE_COACH = "pick-coach"

private val SiteWarn = Color(0xFFB4592A)
private val SiteWarn100 = Color(0xFFFBEADF)
private val SiteWarn800 = Color(0xFF7A3510)

fun supportStatusSetWords(status: String): String = when (status) {
    "working" -> "Обращение взято в работу"
    "done" -> "Обращение отработано"
    "new" -> "Обращение возвращено в заявки"
    else -> "Статус обращения изменён"
}

/** Кто взял и когда — одной строкой через « · ». null если пусто. */
fun supportStatusDetail(takenByName: String?, atText: String?): String? =
    listOfNotNull(
        takenByName?.trim()?.takeIf { it.isNotBlank() },
        atText?.trim()?.takeIf { it.isNotBlank() },
    ).joinToString(" · ").takeIf { it.isNotBlank() }

/**
 * A blank name counts as missing, so the formatted phone is used instead.
 */
fun SupportThread.title(): String? =
    name?.ifBlank { null } ?: formatPhone(phone)

/**
 * null means the role is not a known one; forwarding, headline and whoLine treat it as a family
 * thread.
 */
fun supportRoleLabel(role: String?): String? = when (role) {
    "guest" -> "гость"
    "coach" -> "тренер"
    "admin" -> "администратор"
    "owner" -> "владелец"
    else -> null
}

/**
 * Any other role, including null, is addressed as a family.
 */
fun supportAddressee(role: String?): String = when (role) {
    "guest" -> "гостю"
    "coach" -> "тренеру"
    "admin" -> "администратору"
    "owner" -> "владельцу"
    else -> "семье"
}

/** Обращение от гостя: флаг guest или роль «guest». */
fun SupportThread.isGuest(): Boolean = guest == true || role == "guest"

/**
 * Контактная строка гостя: телефон [phone] в привычном виде, а если его нет —
 * то, что гость сам указал контактом [contact]. null — контакта нет.
 */
fun guestContactLine(phone: String?, contact: String?): String? {
    // A phone that formatPhone cannot format falls through to the guest's own contact instead of
    // returning null.
    phone?.takeIf { it.isNotBlank() }?.let { formatPhone(it)?.let { f -> return f } }
    return contact?.trim()?.takeIf { it.isNotBlank() }
}

/**
 * Контакт гостя для показа: его телефон поверх его контакта, только для гостя. См. [guestContactLine].
 */
fun SupportThread.guestContact(): String? =
    if (isGuest()) guestContactLine(phone, contact) else null

/** Подпись адресата с контактом гостя, когда он известен (`гость · почта`). */
fun SupportThread.withContact(who: String): String =
    listOfNotNull(who, guestContact()).joinToString(" · ")

/**
 * Итог гостевой заметки для тоста: гость заметку не увидит, поэтому подсказываем,
 * как с ним связаться. null — контакт не назвали.
 */
fun guestReplyWords(contact: String?): String =
    "Заметка записана. Гость её не увидит — свяжитесь" +
        (if (contact == null) " с ним по контакту из обращения" else ": $contact")

/**
 * Контакт гостя, если он похож на e-mail (есть «@» и нет пробелов), иначе null.
 */
fun guestEmail(contact: String?): String? {
    // The contact is trimmed before the check, so outer spaces do not disqualify it, and the
    // returned address is trimmed.
    val c = contact?.trim() ?: return null
    return c.takeIf { it.contains('@') && !it.contains(' ') }
}

/**
 * Пометка «Этот номер есть в базе: …»: имя с ролью и дети с их номерами.
 * null — ни имени, ни детей.
 */
fun knownClientWords(known: SupportKnownClient): String? {
    val person = known.name?.trim()?.takeIf { it.isNotBlank() }
        ?.let { n -> supportRoleLabel(known.role)?.let { r -> "$n ($r)" } ?: n }
    // Children without a name are dropped even when they have an account number.
    val who = (known.kids ?: emptyList()).mapNotNull { k ->
        val n = k.name?.trim()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        // The number is added only when kidNoText gives text, e.g. "Петя" with no number stays
        // "Петя".
        kidNoText(k.accountNo)?.let { "$n ($it)" } ?: n
    }
    // With neither a person nor children, null is returned instead of the bare prefix.
    if (person == null && who.isEmpty()) return null
    // For example, "Анна" with the role "coach" and children "Петя" and "Маша" without numbers
    // give "Этот номер есть в базе: Анна (тренер) — Петя, Маша."
    return "Этот номер есть в базе: " +
        listOfNotNull(person, who.joinToString(", ").ifBlank { null }).joinToString(" — ") + "."
}

/** Шапка обращения: без роли — строка детей, если она есть, иначе заголовок. */
fun SupportThread.headline(): String? =
    if (supportRoleLabel(role) == null) kidsLine ?: title() else title()

/** Кто пишет: роль с контактом гостя и пометкой «есть в базе»; без роли — заголовок, если есть дети. */
fun SupportThread.whoLine(): String? =
    supportRoleLabel(role)?.let { listOfNotNull(withContact(it), if (isGuest() && knownClient == true) "есть в базе" else null).joinToString(" · ") }
        ?: (if (kidsLine != null) title() else "без детей")
