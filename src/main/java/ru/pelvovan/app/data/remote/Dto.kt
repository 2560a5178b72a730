package ru.pelvovan.app.data.remote

/** Сборное ФИО ребёнка для отображения: name + отчество. Если name уже заканчивается на
 *  это отчество (без учёта регистра и ё/е) — отчество не дублируем. */
fun kidFullName(name: String?, middle: String?): String {
    val n = (name ?: "").trim()
    val m = (middle ?: "").trim()
    if (m.isEmpty()) return n
    fun fold(s: String) = s.lowercase().replace('ё', 'е')
    // The leading space makes only a whole trailing word match, so name "Аня Петровна" with middle
    // "петровна" stays "Аня Петровна".
    if (fold(" $n").endsWith(" " + fold(m))) return n
    // An empty name is dropped so the result is just the middle name, with no leading space.
    return listOf(n, m).filter { it.isNotEmpty() }.joinToString(" ")
}

/** Типы уведомлений об отзывах; вместе с "review" они считаются пушем об отзыве. */
val REVIEW_NOTICE_TYPES = setOf("negative_review", "review_escalated")

fun isReviewPush(type: String?): Boolean = type == "review" || type in REVIEW_NOTICE_TYPES

val ANKETA_FIELD_LABELS: Map<String, String> = mapOf(
    "child_last_name" to "фамилия ребёнка",
    "child_first_name" to "имя ребёнка",
    "child_middle_name" to "отчество ребёнка",
    "child_birth_date" to "дата рождения ребёнка",
    "child_birth_year" to "год рождения ребёнка",
    "customer_fio" to "ФИО заказчика",
    "customer_email" to "почта заказчика",
)

/** Телефоны родителя: телефон аккаунта + customer_phone каждого спортсмена. */
fun ClientRow.parentPhones(): Array<String> =
    (listOf(phone) + (athletes ?: emptyList()).mapNotNull { it.customerPhone }).toTypedArray()

/** Каналы оплаты события: известные каналы из raw в фиксированном порядке; если таких нет —
 *  single, если он известен, иначе "online". */
fun eventPayModes(raw: List<String>, single: String?): List<String> {
    val order = listOf("online", "cash", "coach", "phone")
    // The output follows `order`, not raw, and drops unknown or repeated entries:
    // ["phone","cash","x"] gives ["cash","phone"].
    val filtered = order.filter { it in raw }
    if (filtered.isNotEmpty()) return filtered
    // A null or unknown single falls back to "online".
    return listOf(single?.takeIf { it in order } ?: "online")
}

// Типы слотов расписания в API.
const val SLOT_STANDARD = "standard"
const val SLOT_HALL = "hall"
const val SLOT_WATER = "water"

// Типы документов в анкете документов.
const val PAPER_BIRTH_CERTIFICATE = "birth_certificate"
const val PAPER_PASSPORT = "passport"
