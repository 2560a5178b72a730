/*
 * Shared building blocks for the client screens: text styles for dialogs and notes, loaders and
 * error lines, small buttons, and dialogs for QR payment, disputing a receipt and writing to an
 * administrator or coach. Alongside them are pure helpers that other screens call while building
 * labels and rules: Russian name declension, short date-time labels, name normalisation, program
 * labels, and checks for whether a returned request can be fixed or a coach can be written to. The
 * dialogs keep their draft in local remembered state and hand the finished value to the caller
 * through a callback. Closing after a send is left to the caller, except in DisputeDialog, which
 * closes itself.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral300
import ru.pelvovan.app.core.design.Neutral500
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.Paper
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolCornerSmall
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolLegalLinks
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.poolDate
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.data.remote.ReceiptItem
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_swimming_pool

// Мелкие общие части экранов клиента: тексты диалогов и заметок, падежи имён, даты.

/** Абзац внутри диалога. */
@Composable
fun DialogText(text: String, color: Color = Ink) {
    Text(text, color = color, fontSize = 15.sp, lineHeight = 21.sp)
}

/** Короткая заметка под строкой: статус, дата, пояснение. */
@Composable
fun NoteText(text: String, color: Color = Neutral700) {
    Text(text, color = color, fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 2.dp))
}

/** Заметка отдельным пунктом списка, с полями экрана. */
@Composable
internal fun Note(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 12.dp),
        color = Neutral700,
        fontSize = 14.sp,
        lineHeight = 19.sp,
    )
}

/** Ошибка последнего запроса; без ошибки ничего не рисует. */
@Composable
internal fun ScreenError(error: String?) {
    // Null, empty and whitespace-only errors all draw nothing, so callers can pass state.error
    // unconditionally.
    if (error.isNullOrBlank()) return
    Text(
        error,
        modifier = Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 6.dp),
        color = Magenta700,
        fontSize = 14.sp,
        lineHeight = 19.sp,
    )
}

/** Загрузка внутри списка: та же высота, что у загрузок групп. */
@Composable
internal fun ScreenLoader() {
    Column(Modifier.fillMaxWidth().height(120.dp)) { Loading() }
}

/** Подсказка в карточке. */
@Composable
internal fun InlineHint(text: String) {
    Text(text, color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp)
}

/** Вращающийся значок бассейна — ожидание внутри списка. */
@Composable
internal fun RotatingPaw(tint: Color, modifier: Modifier = Modifier) {
    // One full turn every 1200 ms with linear easing and Restart, so the speed stays even and the
    // jump from 360° back to 0° leaves no visible step.
    val turn = rememberInfiniteTransition(label = "paw")
    val angle by turn.animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart),
        label = "paw-angle",
    )
    // The icon has no content description, so accessibility services treat it as decorative.
    Icon(painterResource(Res.drawable.ic_swimming_pool), null, modifier.size(36.dp).rotate(angle), tint = tint)
}

/** Квадратная кнопка-значок рядом с полем ввода: прикрепить, отправить. */
@Composable
fun IconSquare(onClick: () -> Unit, enabled: Boolean = true, primary: Boolean = false, content: @Composable () -> Unit) {
    // Only the primary style changes with enabled: cyan when active, grey when not. The plain
    // style stays Paper either way, and clickable(enabled) blocks taps in both cases.
    Box(
        Modifier
            .size(48.dp)
            .clip(RoundedCornerShape(PoolCornerSmall))
            .background(if (primary) (if (enabled) Cyan700 else Neutral300) else Paper)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** Заголовок ветки в списке групп («ДОСТУПНЫ ВАМ»). */
@Composable
internal fun SectionGroupHeader(text: String) {
    Text(
        text,
        modifier = Modifier.padding(horizontal = PoolScreenPadding).padding(top = 14.dp, bottom = 4.dp),
        color = Neutral500,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 16.sp,
    )
}

/** Подвал длинных экранов: ссылки на правила и политику. */
@Composable
internal fun AppFooter() {
    Column(Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 24.dp)) { PoolLegalLinks() }
}

/** Кнопки «Отмена» и подтверждение действия. */
@Composable
internal fun DialogConfirmRow(
    cancelLabel: String,
    onCancel: () -> Unit,
    confirmLabel: String,
    onConfirm: () -> Unit,
    destructive: Boolean = false,
    busy: Boolean = false,
) {
    // Cancel stays active while busy; only the confirm button is disabled.
    PoolButton(cancelLabel, onCancel, PoolButtonVariant.Secondary)
    PoolButton(confirmLabel, onConfirm, destructive = destructive, enabled = !busy)
}

/** Цвета подписей экранов клиента. */
internal object ClientTheme {
    val TextSubtle = Neutral500
    val TextMuted = Neutral700
}

/** Первая буква заглавная: «июнь 2026» → «Июнь 2026». */
fun cap(text: String): String = text.replaceFirstChar { it.uppercase() }

/** «14:05», «вчера, 14:05» или «12 июня, 14:05». */
fun shortDayTime(value: String): String {
    // The date part depends on poolDate. The same day as today shows only the time, the day before
    // adds «вчера», and any other day, including a future one, gets the full date.
    val time = formatTime(value)
    return when (poolDate(value)) {
        today() -> time
        shiftDays(today(), -1) -> "вчера, $time"
        else -> "${formatDate(value)}, $time"
    }
}

/** Имена на -ь, которые не склоняются как мужские (Любовь, Нинель…). */
private val SOFT_FEMALE = setOf("любовь", "нинель", "адель", "ассоль", "рахиль", "эсфирь")

/**
 * Letters after which the genitive of an -а name takes -и instead of -ы, following Russian
 * spelling: «Ольга» → «Ольги», «Маша» → «Маши», but «Ирина» → «Ирины».
 */
private val HUSHING = "гкхжшщч"

/** Имя в винительном падеже: «вижу Ивана, Машу, Андрея, Марию». */
fun nameAccusative(name: String): String {
    val n = name.trim()
    // Names shorter than two characters are returned trimmed but otherwise unchanged, which also
    // guarantees that the stem used below is not empty.
    if (n.length < 2) return n
    val last = n.last().lowercaseChar()
    val stem = n.dropLast(1)
    return when {
        // Only the last letter is compared in lower case; the stem keeps its own casing. Examples:
        // «Маша» → «Машу», «Мария» → «Марию», «Андрей» → «Андрея», «Игорь» → «Игоря», «Иван» →
        // «Ивана». «Любовь» and names ending in other vowels stay as they are.
        last == 'а' -> stem + "у"
        last == 'я' -> stem + "ю"
        last == 'й' -> stem + "я"
        last == 'ь' -> if (n.lowercase() in SOFT_FEMALE) n else stem + "я"
        // й and ь are handled above, so this list covers the remaining consonants, which simply
        // add -а.
        last in "бвгджзклмнпрстфхцчшщ" -> n + "а"
        else -> n
    }
}

/** Имя в родительном падеже: «у Ивана, Маши, Ольги, Андрея, Марии». */
fun nameGenitive(name: String): String {
    val n = name.trim()
    if (n.length < 2) return n
    val last = n.last().lowercaseChar()
    val stem = n.dropLast(1)
    return when {
        // stem.last() always has a character to read, because the name has at least two.
        last == 'а' -> stem + if (stem.last().lowercaseChar() in HUSHING) "и" else "ы"
        last == 'я' -> stem + "и"
        last == 'й' -> stem + "я"
        // Soft-sign female names take -и on the stem, as in «Любовь» → «Любови»; other -ь names
        // decline as masculine, as in «Игорь» → «Игоря».
        last == 'ь' -> if (n.lowercase() in SOFT_FEMALE) stem + "и" else stem + "я"
        last in "бвгджзклмнпрстфхцчшщ" -> n + "а"
        else -> n
    }
}

/** Подтверждение после ответа о съёмке. */
fun consentSavedText(consent: Boolean): String =
    if (consent) "Спасибо! Тренер сможет присылать вам снимки с тренировок."
    else "Записали: ребёнка не будут снимать на тренировках."

/** Приводит ФИО к виду для сравнения: без регистра, «ё» и лишних пробелов. */
internal fun norm(value: String?): String =
    value.orEmpty().trim().lowercase().replace('ё', 'е').replace(Regex("\\s+"), " ")

/** Подпись направления (дисциплины) группы. */
fun programLabel(key: String): String =
    SIGNUP_PROGRAMS[key] ?: key.replaceFirstChar { it.uppercase() }

/**
 * A key not found here falls back to the key with its first letter capitalised, e.g. «diving» →
 * «Diving».
 */
private val SIGNUP_PROGRAMS = mapOf(
    "classic" to "Классическое плавание",
    "fins" to "Плавание в ластах",
    "sync" to "Синхронное плавание",
    "preschool" to "Дошкольники",
    "aqua" to "Аква",
)

/** Готовый текст вопроса администратору о восстановлении пропуска. */
internal fun makeupAskPrefill(athlete: Athlete?): String =
    "Здравствуйте! Вопрос по восстановлению занятия" + (athlete?.fullName?.let { " ($it)" } ?: "") + ": "

/** Возвращённая на исправление заявка ребёнка (самая свежая). */
fun returnedOf(state: ClientState, athleteId: String?): PoolRequest? =
    state.requests.filter { it.status == "returned" && (athleteId == null || it.athleteId == athleteId) }
        .maxByOrNull { it.reviewedAt ?: it.createdAt.orEmpty() }

/** Возвращённую заявку можно исправить, если это запись, перевод или повторная запись ребёнка из списка. */
fun canFixReturned(state: ClientState, athlete: Athlete, request: PoolRequest): Boolean =
    request.status == "returned" && request.athleteId == athlete.id &&
        request.kind in setOf("signup", "transfer", "rejoin") &&
        state.athletes.any { it.id == athlete.id }

/** Тренеру можно написать, пока ребёнок ходит в группу. */
fun coachWritable(state: ClientState, athleteId: String): Boolean {
    // An athlete who is not in the family list can never be written about.
    val athlete = state.athletes.firstOrNull { it.id == athleteId } ?: return false
    // A coach chat branch for this child, when present, decides on its own; only without one does
    // membership in any group allow writing.
    val branch = state.chatBranches.firstOrNull { it.kind == "coach" && it.athleteId == athleteId }
    return if (branch != null) branch.canWrite else !athlete.groups.isNullOrEmpty()
}

/** Квитанции семьи из сведений по детям, если общего списка с сервера нет: новые сверху. */
fun familyReceiptsFrom(athletes: List<Athlete>, info: Map<String, AthleteInfo>): List<ReceiptItem> =
    athletes.flatMap { a ->
        info[a.id]?.receipts.orEmpty().map { r -> if (r.athleteId == null) r.copy(athleteId = a.id, athleteName = a.fullName) else r }
    }.sortedByDescending { it.period }

/** Загрузка снимков ленты. */
@Composable
internal fun LazyItemScope.MediaLoadingPlaceholder() = ComposableSingletonsMediaFeedKt.loadingItem(this)

/** Снимков пока нет. */
@Composable
internal fun LazyItemScope.EmptyMediaPlaceholder() = ComposableSingletonsMediaFeedKt.noMediaEmptyState(this)

/** Отступ под лентой. */
@Composable
internal fun LazyItemScope.MediaFooter() = ComposableSingletonsMediaFeedKt.bottomSpacerItem(this)

/**
 * QR для оплаты внутри диалога: картинка из открытого файла, сумма и подсказка.
 * Пока файл грузится — ожидание, без файла — [missingText].
 */
@Composable
internal fun QrBody(file: ViewedFile?, amount: Long, missingText: String, intro: String) {
    Spacer(Modifier.height(10.dp))
    DialogText(intro, Neutral700)
    Spacer(Modifier.height(12.dp))
    // Decoding is remembered and keyed on the byte array, so it reruns only when a different array
    // arrives; when the file or its bytes are null, nothing is decoded.
    val bmp = remember(file?.bytes) { file?.bytes?.let { ru.pelvovan.app.decodeImage(it) } }
    when {
        file == null -> DialogText(missingText, Neutral700)
        file.loading -> Box(Modifier.fillMaxWidth().height(220.dp)) { Loading() }
        bmp != null -> androidx.compose.foundation.Image(
            bmp, "QR для оплаты",
            Modifier.fillMaxWidth().height(260.dp).background(Paper),
        )
        else -> DialogText("QR не открылся — откройте квитанцию файлом.", Neutral700)
    }
    // The amount line appears only for a positive sum; zero or a negative value hides it.
    if (amount > 0) {
        Spacer(Modifier.height(10.dp))
        Text("К оплате ${money(amount)}", color = Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
    }
}

/** Оплата квитанции по QR. */
@Composable
internal fun QrDialog(receipt: ReceiptItem, athleteName: String, file: ViewedFile?, onClose: () -> Unit) {
    PoolDialog(
        title = "Оплатить по QR",
        onDismiss = onClose,
        actions = { PoolButton("Готово", onClose) },
    ) {
        // Blank parts are dropped before joining, so an empty athleteName leaves just the
        // capitalised month.
        DialogText(listOf(cap(monthTitle(receipt.period)), athleteName).filter { it.isNotBlank() }.joinToString(" · "), Neutral700)
        // The sum to pay is owed when present, and the full amount otherwise.
        QrBody(
            file = file,
            amount = (receipt.owed ?: receipt.amount).toLong(),
            missingText = "QR к этой квитанции бассейн ещё не выставил. Оплатите по реквизитам из PDF.",
            intro = "Наведите банковское приложение: сумма и назначение платежа подставятся сами. " +
                "Оплата отметится из выписки банка за день-два.",
        )
    }
}

/** Оспорить квитанцию: комментарий администратору. */
@Composable
internal fun DisputeDialog(receipt: ReceiptItem, onSend: (String) -> Unit, onDismiss: () -> Unit) {
    // The draft lives only while the dialog is composed, so reopening it starts empty.
    var comment by remember { mutableStateOf("") }
    PoolDialog(
        title = "Оспорить квитанцию",
        onDismiss = onDismiss,
        actions = {
            PoolButton("Отмена", onDismiss, PoolButtonVariant.Secondary)
            PoolButton("Отправить", { onSend(comment.trim()); onDismiss() }, enabled = comment.isNotBlank())
        },
    ) {
        DialogText(
            "${cap(monthTitle(receipt.period))} · ${money(receipt.amount.toLong())}. Напишите, что не так: " +
                "администратор проверит и ответит в приложении.",
            Neutral700,
        )
        Spacer(Modifier.height(12.dp))
        // Input is cut to 1000 characters. Sending trims the text and closes the dialog right
        // after calling onSend.
        PoolField(
            value = comment,
            onValueChange = { comment = it.take(1000) },
            label = "Что не так",
            placeholder = "например, болели половину месяца",
            singleLine = false,
            minLines = 3,
        )
    }
}

/** «Я оплатил»: оплата видна не сразу, а из выписки банка. */
@Composable
internal fun PaidWaitDialog(onClose: () -> Unit) {
    PoolDialog(
        title = "Спасибо!",
        onDismiss = onClose,
        actions = { PoolButton("Понятно", onClose) },
    ) { ComposableSingletonsClientScreensKt.bankPaymentDelayText(this) }
}

/** Вопрос администратору: готовый текст можно дополнить, к нему можно приложить файл. */
@Composable
internal fun AskAdminDialog(
    prefill: String,
    sending: Boolean,
    onSend: (ChatDraft) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on prefill, so a new prefill replaces whatever was typed. The attached file is kept
    // only for the dialog's lifetime.
    var text by remember(prefill) { mutableStateOf(prefill) }
    var file by remember { mutableStateOf<PickedFile?>(null) }
    // While sending, outside dismissal is ignored and Cancel is disabled, so the dialog stays
    // until the caller changes sending or removes it.
    PoolDialog(
        title = "Написать администратору",
        onDismiss = { if (!sending) onDismiss() },
        actions = {
            PoolButton("Отмена", onDismiss, PoolButtonVariant.Secondary, enabled = !sending)
            PoolButton(
                if (sending) "Отправляю…" else "Отправить",
                { onSend(ChatDraft(text.trim(), file)) },
                enabled = text.isNotBlank() && !sending,
            )
        },
    ) {
        // Text is capped at 2000 characters and locked while sending; the send button also needs
        // non-blank text.
        PoolField(
            value = text,
            onValueChange = { text = it.take(2000) },
            label = "Вопрос",
            singleLine = false,
            minLines = 3,
            enabled = !sending,
        )
        Spacer(Modifier.height(10.dp))
        // The picker gets the sending flag and replaces the attached file through the callback.
        FilePickBlock(file, sending, { file = it })
    }
}

/** Сообщение тренеру ребёнка. */
@Composable
internal fun WriteCoachDialog(
    target: CoachWrite,
    sending: Boolean,
    onSend: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The draft resets whenever the target changes, so text typed for one coach does not carry
    // over to another.
    var text by remember(target) { mutableStateOf("") }
    PoolDialog(
        title = target.coachName?.let { "Тренеру: $it" } ?: "Написать тренеру",
        onDismiss = { if (!sending) onDismiss() },
        actions = {
            PoolButton("Отмена", onDismiss, PoolButtonVariant.Secondary, enabled = !sending)
            PoolButton(if (sending) "Отправляю…" else "Отправить", { onSend(text.trim()) }, enabled = text.isNotBlank() && !sending)
        },
    ) {
        // A null athlete name or description is skipped; with both null, the line is empty.
        DialogText(listOfNotNull(target.athleteName, target.about).joinToString(" · "), Neutral700)
        Spacer(Modifier.height(10.dp))
        PoolField(
            value = text,
            onValueChange = { text = it.take(2000) },
            label = "Сообщение",
            singleLine = false,
            minLines = 3,
            enabled = !sending,
        )
    }
}

/** Строка «заголовок — значение» в карточке. */
@Composable
internal fun InfoLine(label: String, value: String) {
    // The label column is fixed at 120 dp and the value takes the remaining width, so values line
    // up across rows.
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp, modifier = Modifier.width(120.dp))
        Spacer(Modifier.width(8.dp))
        Text(value, color = Ink, fontSize = 14.sp, lineHeight = 19.sp, modifier = Modifier.weight(1f))
    }
}
