package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.admissionIssue
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.ui.admin.monthName

// Напоминания родителям об оплате и о справке: ключи, итоговые сообщения и диалоги.
/** Ключ напоминания: день × тип × ребёнок. */
fun remindKey(day: String, kind: String, athleteId: String) = "$day|$kind|$athleteId"

/**
 * The key is built from today() in the same format as remindKey, so a reminder recorded on another
 * day does not count here.
 */
fun CoachState.remindedToday(kind: String, athleteId: String): Boolean =
    reminded.contains(remindKey(today(), kind, athleteId))

const val REMIND_PAYMENT = "payment"  // напоминание об оплате
const val REMIND_CERT = "cert"        // напоминание о справке

/** Сообщение по итогам напоминания — «отправлено / уже напоминали сегодня / нечего». */
fun remindSummary(tallies: List<Pair<String, RemindTally>>, many: Boolean): String {
    // With no tallies there is nothing to report, so the caller gets an empty string.
    if (tallies.isEmpty()) return ""
    val total = tallies.sumOf { it.second.sent }
    // Collapses to one line only when every kind was sent and none was skipped as already
    // reminded. For example, payment sent 3 and cert sent 2 with many gives "Напоминание
    // отправлено: 5".
    if (tallies.all { it.second.sent > 0 && it.second.already == 0 }) {
        return if (many) "Напоминание отправлено: $total" else "Напоминание отправлено"
    }
    // Reached only if the all-sent case failed. A kind with both counts zero blocks this shortcut
    // too and falls through to "напоминать не о чем".
    if (tallies.all { it.second.sent == 0 && it.second.already > 0 }) return "Сегодня уже напоминали"
    // Mixed outcomes get one clause per kind, joined by ". ". For example, payment with sent 2 and
    // already 1 gives "Об оплате — отправлено: 2, сегодня уже напоминали: 1". Any kind other than
    // REMIND_PAYMENT is labelled as the certificate.
    return tallies.joinToString(". ") { (kind, t) ->
        val label = if (kind == REMIND_PAYMENT) "Об оплате" else "О справке"
        val bits = listOfNotNull(
            t.sent.takeIf { it > 0 }?.let { if (many) "отправлено: $it" else "отправлено" },
            t.already.takeIf { it > 0 }?.let { if (many) "сегодня уже напоминали: $it" else "сегодня уже напоминали" },
            "напоминать не о чем".takeIf { t.sent == 0 && t.already == 0 },
        )
        "$label — ${bits.joinToString(", ")}"
    }
}

/** Размер порции для пакетной отправки напоминаний. */
const val REMIND_CHUNK = 200

/** Название месяца с заглавной буквы из строки месяца; null, если месяца нет или строка
 *  короче 7 символов. */
fun payMonthTitle(payMonth: String?): String? = payMonth?.takeIf { it.length >= 7 }?.let {
    // Only the first character is uppercased. The rest of monthName's result is kept as is.
    monthName(it).replaceFirstChar { c -> c.uppercaseChar() }
}

/** Текст и тон бейджа по статусу оплаты; null для неизвестного статуса. */
fun payWords(status: String?): Pair<String, RowStatus>? = when (status) {
    "unpaid" -> "не оплачен" to RowStatus.Crit
    "none" -> "квитанции нет" to RowStatus.Info
    "free" -> "оплачивать не нужно" to RowStatus.Info
    "paid" -> "оплачен" to RowStatus.Ok
    else -> null
}

/** Бейдж оплаты с названием месяца, если он известен; при неизвестном статусе ничего не
 *  рисует. */
@Composable
fun PayTag(status: String?, payMonth: String?) {
    val (label, tone) = payWords(status) ?: return
    val mon = payMonthTitle(payMonth)
    Tag(if (mon != null) "$mon: $label" else label, tone)
}

// Есть проблема с допуском — напоминаем о справке, кроме случая, когда справка не
// обязательна, а проверка здоровья ещё ожидается.
fun certToRemind(
    certValidTo: String?, certRequired: Boolean?, cleared: Boolean?,
    healthStatus: String?): Boolean = admissionIssue(certValidTo, today(), certRequired, cleared, healthStatus) != null
        && !(certRequired == false && healthStatus == "pending")


/** Подтверждение напоминания родителю одного ребёнка: об оплате, о справке или сразу об
 *  обоих; предупреждает, если сегодня об этом уже напоминали. */
@Composable
fun RemindParentDialog(
    name: String, pay: Boolean, certIssue: String?, payMonth: String?,
    payDone: Boolean, certDone: Boolean, onRemind: (List<String>) -> Unit, onClose: () -> Unit,
) {
    // A null result here makes the summary line use the generic phrase instead of the month name.
    val mon = payMonthTitle(payMonth)
    val hasCert = certIssue != null
    PoolDialog("Напомнить родителю", onClose, {
        PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
    }) {
        Text(
            name, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp,
        )
        // The payment problem always comes before the certificate issue. A generic phrase is used
        // when the month title is unknown.
        val set = listOfNotNull(
            if (pay) (if (mon != null) "$mon не оплачен" else "месяц не оплачен") else null,
            certIssue,
        ).joinToString(" · ")
        Text(set, color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp)
        Spacer(Modifier.height(8.dp))
        Text(
            listOfNotNull(
                if (pay) "Об оплате — основному родителю." else null,
                if (hasCert) "О справке — обоим родителям." else null,
            ).joinToString(" ") + " Сообщение придёт в приложение и личный кабинет.",
            color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
        )
        // Если сегодня уже напоминали — предупреждаем, что второй раз за день сообщение
        // не уйдёт.
        val alreadyToday = listOfNotNull(
            if (pay && payDone) "об оплате" else null,
            if (hasCert && certDone) "о справке" else null,
        )
        if (alreadyToday.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(
                "Сегодня вы уже напоминали ${alreadyToday.joinToString(" и ")} — второй раз за " +
                    "день сообщение не уйдёт.",
                color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
            )
        }
        Spacer(Modifier.height(14.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // When both reminders apply, the combined button is the only Primary one and the
            // single-kind buttons drop to Secondary. With neither, only Cancel remains.
            if (pay && hasCert)
                PoolButton("Об оплате и справке", { onRemind(listOf(REMIND_PAYMENT, REMIND_CERT)) }, fullWidth = true)
            if (pay) PoolButton("Об оплате", { onRemind(listOf(REMIND_PAYMENT)) },
                if (pay && hasCert) PoolButtonVariant.Secondary else PoolButtonVariant.Primary, fullWidth = true)
            if (hasCert) PoolButton("О справке", { onRemind(listOf(REMIND_CERT)) },
                if (pay && hasCert) PoolButtonVariant.Secondary else PoolButtonVariant.Primary, fullWidth = true)
        }
    }
}

/** Подтверждение напоминания об оплате всей группе: показывает, скольким детям не оплачен
 *  месяц и кому уйдёт сообщение. */
@Composable
fun RemindAllDialog(groupName: String, count: Int, payMonth: String?, onConfirm: () -> Unit, onClose: () -> Unit) {
    val mon = payMonthTitle(payMonth)
    PoolDialog("Напомнить об оплате?", onClose, {
        PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
        PoolButton("Напомнить", onConfirm)
    }) {
        // The title is lowercased because it sits mid-sentence. Without a month, the text falls
        // back to "этот месяц".
        Text(
            "$groupName: ${mon?.lowercase() ?: "этот месяц"} не оплачен у ${plural(count, "ребёнка", "детей", "детей")}. " +
                "Основному родителю каждого придёт сообщение в приложение и личный кабинет.",
            color = Ink, fontSize = 14.sp, lineHeight = 19.sp,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Кому сегодня об оплате уже напоминали, второй раз не напишем.",
            color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
        )
    }
}
