/*
 * Renders the photo and video consent screens for a parent, passing each answer up as a nullable
 * Boolean where true grants, false refuses and null records nothing. ClientPhotoConsentPrompt
 * reads the view model's state and, while it holds children to ask about, shows PhotoConsentDialog
 * wired to answerPhotoConsent. PhotoConsentDialog holds its answer buttons back for a short
 * startup delay and also while the state reports busy. PhotoConsentRow shows one athlete's stored
 * answer and offers buttons to change it, and every refusal path there goes through a local
 * confirmation dialog before onChange(false) is called.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.Athlete

/**
 * Asks the parent whether the coach may photograph and film their children at training.
 * Shown only while the state holds children to ask about.
 */
@Composable
internal fun ClientPhotoConsentPrompt(viewModel: ClientViewModel) {
    // Collecting with lifecycle awareness gathers state updates only while the lifecycle is at
    // least started, and each new state recomposes this prompt.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // A null ask list ends composition here, so the dialog disappears as soon as photoConsentAsk
    // becomes null.
    val kids = state.photoConsentAsk ?: return
    // Only full names go down to the dialog, and the answer callback receives just the Boolean?,
    // so the answer carries no record of which children were listed.
    PhotoConsentDialog(
        names = kids.map { it.fullName },
        busy = state.photoConsentBusy,
        onAnswer = viewModel::answerPhotoConsent,
    )
}

@Composable
fun PhotoConsentDialog(names: List<String>, busy: Boolean, onAnswer: (Boolean?) -> Unit) {
    // The answer buttons stay disabled for a moment after the dialog opens.
    var settled by remember { mutableStateOf(false) }
    // Keyed on Unit, the effect runs once each time the dialog enters composition, and settled
    // flips to true after 400 ms. If the dialog leaves composition and comes back, settled is
    // recreated as false and the delay starts again.
    LaunchedEffect(Unit) { delay(400); settled = true }
    // For example, a dialog opened while not busy is unanswerable for the first 400 ms and
    // answerable after that. It drops back to unanswerable whenever busy turns true and recovers
    // when busy clears.
    val answerable = settled && !busy

    // A single name gives the singular sentence. Any other count, including zero, joins the names
    // with commas in the plural sentence, so two names A and B become "A, B.".
    val who = when (names.size) {
        1 -> "Речь о ребёнке: ${names.first()}."
        else -> "Речь о детях: ${names.joinToString(", ")}."
    }

    // A dismiss counts as deferring only when answerable, so a dismiss during the startup delay or
    // while busy is ignored.
    PoolDialog(title = "Фото и видео с тренировок", onDismiss = { if (answerable) onAnswer(null) }) {
        DialogText(
            "Тренер иногда снимает детей на тренировке — как получилось упражнение, " +
                "как прошли соревнования — и присылает родителям.",
            color = Neutral700,
        )
        Spacer(Modifier.height(6.dp))
        DialogText(
            "Что-то он пришлёт лично вам, что-то — всей группе. Групповой снимок увидят " +
                "родители остальных детей из этой же группы.",
            color = Neutral700,
        )
        Spacer(Modifier.height(6.dp))
        DialogText(who, color = Neutral700)
        Spacer(Modifier.height(10.dp))
        Text(
            "Снимки хранятся две недели, потом пропадают. Ответ можно поменять в любой " +
                "день — в «Документах».",
            color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp,
        )
        Spacer(Modifier.height(16.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PoolButton(
                text = "Не разрешаю",
                onClick = { onAnswer(false) },
                variant = PoolButtonVariant.Secondary,
                enabled = answerable,
            )
            // While busy, the label switches to the in-progress wording, and at the same moment
            // answerable is false, so enabled is false too.
            PoolButton(
                text = if (busy) "Записываю…" else "Разрешаю",
                onClick = { onAnswer(true) },
                enabled = answerable,
            )
        }
        // "Decide later" answers null: no decision is recorded.
        Spacer(Modifier.height(12.dp))
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Unlike the two answer buttons, this link checks only busy and not settled, so it can
            // be tapped during the 400 ms startup delay.
            Text(
                text = "решу позже",
                color = Neutral700,
                fontSize = 13.sp,
                textDecoration = TextDecoration.Underline,
                lineHeight = 18.sp,
                modifier = Modifier
                    .clickable(enabled = !busy) { onAnswer(null) }
                    .padding(6.dp),
            )
        }
    }
}

/**
 * The athlete's current photo consent, with the date of the answer and buttons to change it.
 */
@Composable
internal fun PhotoConsentRow(
    athlete: Athlete,
    busy: Boolean,
    onChange: (Boolean?) -> Unit,
) {
    // Local flag for the refusal confirmation. It uses remember, so it resets whenever the row
    // leaves composition.
    var confirmOpen by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxWidth().poolBlock(),
        horizontalAlignment = Alignment.Start,
    ) {
        SectionKicker("Съёмка на тренировках")
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The when covers all three values of the nullable consent, and null means the parent
            // was never asked.
            when (athlete.photoConsent) {
                true -> Tag("разрешена", status = RowStatus.Ok)
                false -> Tag("отказ", status = RowStatus.Crit)
                null -> Tag("не спрашивали", status = RowStatus.Info)
            }
            // The date appears only when the timestamp is non-blank and an answer is recorded, so
            // a leftover timestamp alongside a null consent stays hidden.
            athlete.photoConsentAt?.also { at ->
                if (at.isNotBlank() && athlete.photoConsent != null) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "ответ от ${formatDate(at)}",
                        color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp,
                    )
                }
            }
        }
        Text(
            "Тренер снимает детей на тренировке и присылает фото и видео родителям — лично " +
                "или всей группе. Групповой снимок увидят родители других детей из группы.",
            color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The buttons follow the current answer. A grant offers only revoking, a refusal
            // offers only granting, and no answer offers both. Every one of them is disabled while
            // busy.
            when (athlete.photoConsent) {
                // Refusing goes through a confirmation dialog; granting does not.
                true -> PoolButton(
                    "Запретить съёмку",
                    onClick = { confirmOpen = true },
                    variant = PoolButtonVariant.Ghost,
                    enabled = !busy, modifier = Modifier.weight(1f),
                )
                // Granting calls onChange(true) at once, with no confirmation.
                false -> PoolButton(
                    "Разрешить съёмку", onClick = { onChange(true) },
                    variant = PoolButtonVariant.Ghost, enabled = !busy, modifier = Modifier.weight(1f),
                )
                null -> {
                    PoolButton(
                        "Не разрешаю", onClick = { confirmOpen = true },
                        variant = PoolButtonVariant.Ghost, enabled = !busy, modifier = Modifier.weight(1f),
                    )
                    PoolButton(
                        "Разрешаю", onClick = { onChange(true) },
                        variant = PoolButtonVariant.Ghost, enabled = !busy, modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
    // Confirming closes the dialog and reports the refusal in the same click. Cancel and dismiss
    // only close it, so the stored answer stays as it was. These buttons do not check busy.
    if (confirmOpen) {
        PoolDialog(
            title = "Не снимать на тренировках?",
            onDismiss = { confirmOpen = false },
            actions = {
                PoolButton("Отмена", onClick = { confirmOpen = false }, variant = PoolButtonVariant.Secondary)
                PoolButton("Не снимать", onClick = { confirmOpen = false; onChange(false) })
            },
        ) {
            DialogText(
                "${athlete.fullName} не попадёт ни на личные снимки, ни на общие.",
                color = Neutral700,
            )
            Spacer(Modifier.height(6.dp))
            DialogText("Ответ можно вернуть здесь же в любой день.", color = Neutral700)
        }
    }
}
