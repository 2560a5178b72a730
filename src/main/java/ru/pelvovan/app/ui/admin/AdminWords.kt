package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.weekdayShort
import ru.pelvovan.app.data.remote.AddedBy
import ru.pelvovan.app.data.remote.Certificate
import ru.pelvovan.app.data.remote.CoachLoad
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.data.remote.StaffCertificate
import ru.pelvovan.app.ui.settings.roleTitle

// Подписи и признаки для экранов администратора: виды заявок и справок, месяцы, дорожки.

/** Заявки на выход из бассейна: одобряются отдельным подтверждением. */
internal val REMOVAL_APPROVALS = setOf("athlete_remove")

/** Коротко о виде заявки: «запись», «перевод» … */
fun kindShort(kind: String): String = when (kind) {
    "signup" -> "запись"
    "rejoin" -> "возвращение"
    "transfer" -> "перевод"
    "athlete_remove" -> "выход из бассейна"
    "payment" -> "оплата"
    "receipt_dispute" -> "спор по квитанции"
    "absence" -> "пропуск"
    else -> kind
}

/** Название вида справки. */
fun kindTitle(kind: String): String = when (kind) {
    "enterobiasis" -> "Энтеробиоз"
    "sick_leave" -> "Больничный"
    "clearance" -> "Группа здоровья"
    else -> "Справка"
}

/** «Заявка на запись» и т. п. для архива. */
fun requestFullTitle(request: PoolRequest): String =
    "Заявка: ${kindShort(request.kind)}" + (request.months?.let { " на $it мес." } ?: "")

/** Подробности заявки в очереди: группа, откуда перевод, дата подачи. */
fun requestDetails(request: PoolRequest): String? = listOfNotNull(
    request.groupName?.let { "в «$it»" },
    request.currentGroupName?.let { "сейчас в «$it»" },
    (request.childBirthYear ?: request.payload?.birthYear)?.let { "$it г. р." },
    request.months?.let { "на $it мес." },
    request.createdAt?.let { "подана ${formatDate(it)}" },
).joinToString(" · ").ifBlank { null }

/** Кто уже ответил на заявку. */
fun repliedLine(request: PoolRequest): String? = request.repliedByName?.takeIf { it.isNotBlank() }?.let { name ->
    "ответил(а) $name" + (request.repliedAt?.let { ", ${formatDate(it)}" } ?: "")
}

/** Год рождения не подходит группе заявки. */
fun yearWarning(request: PoolRequest): String? = if (request.yearMismatch) {
    "Год рождения не подходит группе" + (request.groupName?.let { " «$it»" } ?: "") +
        (request.groupIntake?.let { ": набор $it" } ?: "")
} else {
    null
}

/** Чью анкету можно открыть из заявки: только у записи с уже заведённым ребёнком. */
fun documentsAthlete(request: PoolRequest): String? =
    request.athleteId?.takeIf { request.kind == "signup" || request.kind == "rejoin" }

/** Решение по заявке из архива можно поменять; отсутствие — только отвечают. */
fun changeable(request: PoolRequest): Boolean = request.kind != "absence"

/** Заявка, одобрение которой спрашивает про первый месяц. */
val PoolRequest.asksFirstMonth: Boolean get() = kind == "signup" || kind == "rejoin"

/** Справку можно вернуть на проверку, если по ней уже решили. */
fun reopenable(cert: StaffCertificate): Boolean = cert.status == "approved" || cert.status == "rejected"

/** Выбор при одобрении справки: больничный по умолчанию возвращает тренировки. */
fun certApprovePick(cert: Certificate): String? = if (cert.kind == "sick_leave") "makeup" else null

/** Анкету нужно дозаполнить: ребёнка внесли вручную, а полей не хватает. */
fun needsAnketa(manual: Boolean, missing: List<String>): Boolean = manual && missing.isNotEmpty()

/** «внёс(ла) Иванова (тренер), 12 марта» — кто завёл ребёнка вручную. */
fun addedByCaption(addedBy: AddedBy?, manual: Boolean): String? =
    addedBy?.name?.takeIf { manual && it.isNotBlank() }?.let { name ->
        "внёс(ла) $name" + (addedBy.role?.let { " (${roleTitle(it).lowercase()})" } ?: "") +
            (addedBy.at?.let { ", ${formatDate(it)}" } ?: "")
    }

/** «тренер Иванова» по короткому или полному имени. */
fun coachCaption(short: String?, name: String?): String? =
    (short?.takeIf { it.isNotBlank() } ?: name?.takeIf { it.isNotBlank() })?.let { "тренер $it" }

/** Роли сотрудника через запятую. */
fun rolesTitle(roles: List<String>): String? =
    roles.map(::roleTitle).distinct().joinToString(", ").ifBlank { null }

/** Нагрузка тренера за месяц. */
fun staffLoad(coach: CoachLoad?, roles: List<String>): String? =
    coach?.takeIf { "coach" in roles }?.let { "групп ${it.groups} · детей ${it.athletes} · тренировок ${it.monthLessons}" }

/** «2017-2019» подряд или «2015, 2018» вразбивку. */
fun yearsTitle(years: Set<Int>): String {
    val sorted = years.sorted()
    if (sorted.isEmpty()) return ""
    return if (sorted.last() - sorted.first() == sorted.size - 1 && sorted.size > 1) {
        "${sorted.first()}-${sorted.last()}"
    } else {
        sorted.joinToString(", ")
    }
}

/** «пн, ср 16:15» по дням и времени новой группы. */
internal fun slotsTitle(slots: List<NewSlot>): String = slots
    .groupBy { it.time }
    .entries
    .joinToString(", ") { (time, list) ->
        list.map { it.weekday }.sorted().joinToString(", ") { weekdayShort(it) } + " $time"
    }

/** "YYYY-MM" из даты или месяца. */
fun ym(period: String): String = period.take(7)

/** «март» по месяцу "YYYY-MM". */
fun monthName(month: String): String = monthTitle(ym(month) + "-01").substringBefore(' ')

/** «дорожка 3» или «дорожки 3–4», если занято несколько. */
fun laneWord(lane: Int, span: Int): String =
    if (span > 1) "дорожки $lane–${lane + span - 1}" else "дорожка $lane"

/** Подсказка поля номера для входа: вводятся 10 цифр без +7. */
internal const val phonePlaceholder = "10 цифр без +7"

internal fun currentAdminState(state: State<AdminState>): AdminState = state.value

// Сеттеры состояния диалогов экрана «Входящие».

internal fun <T> setTwinAsk(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setApprovingCoach(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setApprovingRemoval(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setDisputing(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setRejectingRequest(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setReturning(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setReturningLessons(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setClosingDispute(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setDocumentsFor(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setCardOpened(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setFileHint(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setViewingCert(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setAbsenceAsk(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setChanging(state: MutableState<T>, value: T) { state.value = value }
