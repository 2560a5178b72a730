/*
 * Renders review notices and the reply dialog for parent reviews attached to a NotificationItem.
 * reviewNoticeTitle builds the heading, and ReviewNoticeLines renders the notice body.
 * ReviewNoticeLines gets the same title so it can skip a parent name already shown there.
 * ReviewReplyDialog shows full ReviewDetails once ReviewReplyState has a card, and a spinner while
 * it loads. It keeps the draft reply in saveable state keyed by reviewId and passes only trimmed
 * text to onSend. Blank and whitespace-only strings are treated as absent throughout.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.Cyan
import ru.pelvovan.app.core.design.formatDayTime
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral200
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.NotificationItem
import ru.pelvovan.app.data.remote.ReviewCard
import ru.pelvovan.app.openUrl

internal fun reviewNoticeTitle(item: NotificationItem): String {
    // Without a review card the notification's own title is used unchanged.
    val card = item.review ?: return item.title
    // Для негативного отзыва с оценкой заголовок собирается из оценки и имени родителя.
    return if (item.type == "negative_review" && card.rating != null) {
        // Trimming means a whitespace-only name counts as missing. For example, rating 2 with a
        // blank authorName gives "Отзыв 2 из 5".
        val parent = card.authorName?.trim().orEmpty()
        if (parent.isNotEmpty()) "Отзыв ${card.rating} из 5 — $parent"
        else "Отзыв ${card.rating} из 5"
    } else {
        item.title
    }
}

/**
 * Тело плашки: текст уведомления (кроме негативного отзыва), строки с
 * родителем / рейтингом / ребёнком / тренировкой / тренером, цитата отзыва
 * и статус ответа. Родитель, уже попавший в заголовок, не повторяется;
 * рейтинг — только для отзывов, которые не негативные.
 */
@Composable
internal fun ReviewNoticeLines(item: NotificationItem, card: ReviewCard, title: String) {
    // Для негативного отзыва текст уведомления не показываем.
    if (item.type != "negative_review" && item.body.isNotBlank()) {
        NoticeText(item.body, Neutral700)
    }
    val parent = card.authorName?.trim().orEmpty()
    // This is a plain substring check, so the caller should pass the title from reviewNoticeTitle.
    // A parent name that happens to appear in any title is also hidden.
    if (parent.isNotEmpty() && !title.contains(parent)) InfoLine("Родитель", parent)
    if (item.type != "negative_review") {
        // A negative review without a rating shows no rating anywhere, because its title falls
        // back to item.title.
        card.rating?.let { InfoLine("Оценка", "$it из 5") }
    }
    card.athleteName?.trim()?.takeIf { it.isNotEmpty() }?.let { InfoLine("Ребёнок", it) }
    sessionLine(card)?.let { InfoLine("Тренировка", it) }
    card.coachName?.trim()?.takeIf { it.isNotEmpty() }?.let { InfoLine("Тренер", it) }
    val text = card.text?.trim().orEmpty()
    if (text.isNotEmpty()) {
        // Long review text is cut to four lines with an ellipsis, so the notice keeps a bounded
        // height.
        Text(
            "«$text»",
            color = Ink,
            fontSize = 14.sp,
            lineHeight = 19.sp,
            modifier = Modifier.padding(top = 4.dp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 4,
        )
    }
    if (card.answered) {
        val reply = card.reply?.trim().orEmpty()
        // The replier suffix starts with a separator or is empty. Answered with replier "Coach"
        // and a blank reply gives "Ответ отправлен · Coach".
        val by = card.repliedByName?.trim()?.takeIf { it.isNotEmpty() }?.let { " · $it" } ?: ""
        Text(
            "Ответ отправлен$by" + if (reply.isNotEmpty()) ": «$reply»" else "",
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
            modifier = Modifier.padding(top = 4.dp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

/**
 * Кнопка действия отзыва: «Ответить» / «Ответ отправлен · изменить».
 */
@Composable
internal fun ReviewAnswerButton(card: ReviewCard, onClick: () -> Unit) {
    // An answered review gets the secondary style and an edit label. Both branches call the same
    // onClick.
    if (card.answered) {
        PoolButton("Ответ отправлен · изменить", onClick, PoolButtonVariant.Secondary, compact = true)
    } else {
        PoolButton("Ответить", onClick, compact = true)
    }
}

/**
 * Диалог ответа на отзыв. Поле заполняется прежним ответом, пока пользователь
 * его не правил; «Отправить» доступна, только если текст непустой и отличается
 * от прежнего.
 */
@Composable
internal fun ReviewReplyDialog(st: ReviewReplyState, onSend: (String) -> Unit, onClose: () -> Unit) {
    val card = st.card
    // previous is empty until the card is loaded and answered. It can therefore change after the
    // dialog opens.
    val previous = card?.takeIf { it.answered }?.reply?.trim().orEmpty()
    // Keying on reviewId resets the draft and the touched flag when another review is opened. The
    // saved state also survives configuration changes.
    var text by rememberSaveable(st.reviewId) { mutableStateOf(previous) }
    var touched by rememberSaveable(st.reviewId) { mutableStateOf(false) }
    // Подставляем прежний ответ, пока пользователь ничего не ввёл сам.
    LaunchedEffect(previous) {
        // touched stops a late-loading card from overwriting text the user has already typed or
        // cleared.
        if (!touched) text = previous
    }
    val trimmed = text.trim()
    PoolDialog(
        "Ответ на отзыв",
        { if (!st.sending) onClose() },
        {
            PoolButton("Отмена", onClose, PoolButtonVariant.Secondary, enabled = !st.sending)
            // Sending needs changed, non-empty trimmed text. If previous is "Спасибо" and the
            // field holds "Спасибо ", trimmed equals previous and the button stays disabled.
            PoolButton(
                if (st.sending) "Отправляем…" else "Отправить",
                { onSend(trimmed) },
                enabled = !st.sending && trimmed.isNotEmpty() && trimmed != previous,
            )
        },
    ) {
        // A weight without fill lets the column shrink to the space the dialog gives it, so long
        // details scroll.
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
            // With no card and no loading, only the error and the input field are shown.
            if (card == null) {
                if (st.loading) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            Modifier.size(18.dp),
                            color = Cyan,
                            strokeWidth = 2.dp,
                            trackColor = Neutral200,
                        )
                        Spacer(Modifier.width(10.dp))
                        NoticeText("Загружаем отзыв…", Neutral700)
                    }
                }
            } else {
                ReviewDetails(card)
            }
            // The error is shown whether or not the card has loaded.
            st.error?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = Magenta700, fontSize = 13.5.sp, lineHeight = 18.sp)
            }
            Spacer(Modifier.height(12.dp))
            PoolField(
                text,
                {
                    text = it
                    // Any edit, including clearing the field, marks the draft as the user's own.
                    touched = true
                },
                if (previous.isNotEmpty()) "Новый ответ родителю" else "Ответ родителю",
                "Например: спасибо, что написали. Разберёмся и перезвоним",
                singleLine = false,
                minLines = 3,
                enabled = !st.sending,
                hint = if (previous.isNotEmpty()) {
                    "Новый ответ заменит прежний и придёт родителю ещё одним уведомлением."
                } else {
                    "Ответ придёт родителю уведомлением в приложении."
                },
            )
        }
    }
}

@Composable
private fun ReviewDetails(card: ReviewCard) {
    // Ratings of 3 or lower are highlighted in magenta.
    card.rating?.let { rating ->
        Text(
            "Оценка $rating из 5",
            color = if (rating <= 3) Magenta700 else Ink,
            fontSize = 16.sp,
            lineHeight = 21.sp,
        )
        Spacer(Modifier.height(6.dp))
    }
    card.authorName?.trim()?.takeIf { it.isNotEmpty() }?.let { InfoLine("Родитель", it) }
    // Only the digits are kept for dialing, while the display uses the raw value. "+1 (23) 45"
    // becomes "tel:+12345".
    val phone = card.authorPhone?.filter { it.isDigit() }.orEmpty()
    if (phone.isNotEmpty()) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label column does not fill, so a long phone line cannot push the call button out
            // of the row.
            Column(Modifier.weight(1f, fill = false)) { InfoLine("Телефон", formatPhone(card.authorPhone)) }
            PoolButton("Позвонить", { openUrl("tel:+$phone") }, variant = PoolButtonVariant.Ghost, compact = true)
        }
    }
    card.athleteName?.trim()?.takeIf { it.isNotEmpty() }?.let { InfoLine("Ребёнок", it) }
    sessionLine(card)?.let { InfoLine("Тренировка", it) }
    card.coachName?.trim()?.takeIf { it.isNotEmpty() }?.let { InfoLine("Тренер", it) }
    card.createdAt?.takeIf { it.isNotBlank() }?.let { InfoLine("Отзыв оставлен", formatDayTime(it)) }
    if (card.state == "escalated") {
        // An escalated review without a timestamp still shows the row, with "да" as its value.
        InfoLine("Передан владельцу", card.escalatedAt?.takeIf { it.isNotBlank() }?.let(::formatDayTime) ?: "да")
    }
    Spacer(Modifier.height(8.dp))
    val text = card.text?.trim().orEmpty()
    // A review without text gets a muted placeholder instead of an empty quote.
    NoticeText(
        if (text.isNotEmpty()) "«$text»" else "Текста нет — только оценка.",
        if (text.isNotEmpty()) Ink else Neutral700,
    )
    if (card.answered) {
        Spacer(Modifier.height(8.dp))
        val by = card.repliedByName?.trim()?.takeIf { it.isNotEmpty() }
        val at = card.repliedAt?.takeIf { it.isNotBlank() }?.let(::formatDayTime)
        // The time and the replier are joined when present. If both are missing, the row reads
        // "да".
        InfoLine("Ответ отправлен", listOfNotNull(at, by).joinToString(" · ").ifEmpty { "да" })
        card.reply?.trim()?.takeIf { it.isNotEmpty() }?.let { NoticeText("«$it»", Neutral700) }
    }
}

private fun sessionLine(card: ReviewCard): String? {
    val group = card.groupName?.trim()?.takeIf { it.isNotEmpty() }
    val at = card.startsAt?.takeIf { it.isNotBlank() }?.let(::formatDayTime)
    // Only the non-empty parts are joined. Group "A" with no start time gives "A", and neither
    // part gives null, so the row is omitted.
    return listOfNotNull(group, at).joinToString(", ").ifEmpty { null }
}

@Composable
private fun InfoLine(label: String, value: String) {
    Text(
        buildAnnotatedString {
            // Only the label is muted, and the value uses the Ink color from the outer Text.
            withStyle(SpanStyle(color = Neutral700)) { append("$label: ") }
            append(value)
        },
        color = Ink,
        fontSize = 14.sp,
        lineHeight = 19.sp,
        modifier = Modifier.padding(top = 2.dp),
    )
}

@Composable
private fun NoticeText(text: String, color: Color) {
    // Plain paragraph with the same size as InfoLine and a slightly larger top gap.
    Text(
        text,
        color = color,
        fontSize = 14.sp,
        lineHeight = 19.sp,
        modifier = Modifier.padding(top = 3.dp),
    )
}
