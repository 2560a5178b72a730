/*
 * Renders an AnswerCard as a stateless Compose column and routes taps to four callbacks: actions,
 * rows and ask prompts pass the tapped item, while "Не то" passes nothing. Empty lists and blank
 * strings hide their sections, but the title, the who line and the "Не то" button are drawn on
 * every call. Tone strings on the card and on each fact go through toneInk to pick a text colour.
 * Nothing is remembered here, so the caller must supply a new card to change what is shown.
 */
package ru.pelvovan.app.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolCrit
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.PoolWait
import ru.pelvovan.app.data.remote.AnswerAction
import ru.pelvovan.app.data.remote.AnswerAsk
import ru.pelvovan.app.data.remote.AnswerCard
import ru.pelvovan.app.data.remote.AnswerFact
import ru.pelvovan.app.data.remote.SearchHit

/** The answer-mode surface: a topic kicker and title, an optional verdict, the facts,
 *  the rows it read, the action buttons (the first primary one leads), the escape strip
 *  ("Не то") and a few "Или вы о другом?" prompts. */
@Composable
fun AnswerCardView(
    card: AnswerCard,
    onAction: (AnswerAction) -> Unit,
    onRow: (SearchHit) -> Unit,
    onAsk: (AnswerAsk) -> Unit,
    onNotIt: () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        // Kicker, title, verdict and facts share the page margin.
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            // A blank or empty topic falls back to the generic kicker; for example, a topic of "
            // " shows "Похоже, вы об этом" rather than an empty "Похоже, вы о: ".
            SectionKicker(
                card.topic.takeIf { it.isNotBlank() }?.let { "Похоже, вы о: $it" }
                    ?: "Похоже, вы об этом",
            )
            Text(
                card.title,
                fontSize = 17.sp,
                lineHeight = 22.sp,
                fontWeight = FontWeight.SemiBold,
                color = Ink,
            )
            // The verdict is drawn only when it is non-null and not blank, coloured by the
            // card-level tone.
            card.verdict?.takeIf { it.isNotBlank() }?.let {
                Text(
                    it,
                    modifier = Modifier.padding(top = 4.dp),
                    fontSize = 15.sp,
                    lineHeight = 20.sp,
                    color = toneInk(card.tone),
                )
            }
            // The 8dp spacer is added only when there are facts, so a card without facts leaves no
            // gap under the title or verdict.
            if (card.facts.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                card.facts.forEach { FactRow(it) }
            }
        }

        // Rows are drawn outside the padded column, so this file gives them no page margin.
        if (card.rows.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            card.rows.forEach { hit -> HitRow(hit, onClick = { onRow(hit) }) }
        }

        // Action buttons: the first primary action is drawn as the primary button.
        if (card.actions.isNotEmpty()) {
            // indexOfFirst returns -1 when no action is primary, so every button is then
            // Secondary. With primary flags at indices 1 and 3, lead is 1 and index 3 is still
            // drawn Secondary.
            val lead = card.actions.indexOfFirst { it.primary }
            FlowRow(
                modifier = Modifier
                    .padding(horizontal = PoolScreenPadding)
                    .padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // onAction receives the action object itself, so the caller decides what each one
                // does.
                card.actions.forEachIndexed { i, a ->
                    PoolButton(
                        text = a.label,
                        onClick = { onAction(a) },
                        variant = if (i == lead) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                        fullWidth = true,
                    )
                }
            }
        }

        // Escape strip: always present.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = PoolScreenPadding, top = 8.dp, end = PoolScreenPadding - 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the who text all the width the button leaves, so a long text wraps
            // instead of pushing "Не то" off the row.
            Text(
                card.who,
                modifier = Modifier.weight(1f),
                fontSize = 13.sp,
                lineHeight = 17.sp,
                color = Neutral700,
            )
            Spacer(Modifier.width(8.dp))
            PoolButton(
                text = "Не то",
                onClick = onNotIt,
                variant = PoolButtonVariant.Ghost,
                fullWidth = false,
            )
        }

        // "Или вы о другом?" — move without retyping.
        if (card.ask.isNotEmpty()) {
            // The whole block, heading included, is skipped when there are no ask prompts.
            Column(Modifier.padding(horizontal = PoolScreenPadding).padding(top = 4.dp)) {
                Text(
                    "Или вы о другом?",
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                    color = Neutral700,
                )
                Spacer(Modifier.height(6.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each prompt is a Secondary button, and onAsk receives the tapped AnswerAsk.
                    card.ask.forEach { q ->
                        PoolButton(
                            text = q.label,
                            onClick = { onAsk(q) },
                            variant = PoolButtonVariant.Secondary,
                            fullWidth = true,
                        )
                    }
                }
            }
        }
    }
}

/** One plain-language fact line: label then value. */
@Composable
private fun FactRow(fact: AnswerFact) {
    // Top alignment keeps a short label level with the first line of a value that wraps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The 0.4 and 0.6 weights split the width that is left after the 10dp spacer, so labels
        // always get two fifths of it.
        Text(
            fact.label,
            modifier = Modifier.weight(0.4f),
            fontSize = 13.sp,
            lineHeight = 18.sp,
            color = Neutral700,
        )
        Spacer(Modifier.width(10.dp))
        // Only the value takes the fact's tone, and the label stays Neutral700.
        Text(
            fact.value,
            modifier = Modifier.weight(0.6f),
            fontSize = 14.sp,
            lineHeight = 19.sp,
            color = toneInk(fact.tone),
        )
    }
}

/**
 * Only "bad" and "warn" change the colour. Null or any other string, for example "ok", falls back
 * to Ink.
 */
private fun toneInk(tone: String?): Color = when (tone) {
    "bad" -> PoolCrit
    "warn" -> PoolWait
    else -> Ink
}
