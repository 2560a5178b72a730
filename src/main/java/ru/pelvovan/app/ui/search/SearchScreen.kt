/*
 * Renders the staff search screen from SearchViewModel state and sends every tap back to the view
 * model or to the callbacks. The list under the field shows one body, chosen by the first
 * condition that holds. A blank query shows recent queries. A query under two trimmed characters,
 * or an answer flagged too short, shows a hint. Then come loading, then error, then the answer's
 * cards and grouped hits. Picking a record clears focus and saves the query before the hit reaches
 * `onPick`. Account actions from a card go to the holder from `searchActions`, whose dialogs and
 * results are shown by `SearchActionHost` at the end.
 */
package ru.pelvovan.app.ui.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.phoneDigits
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.SearchHit
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_magnifying_glass

/**
 * Поиск для сотрудника: поле запроса, недавние запросы, карточки-ответы и найденные записи по
 * группам. Выбранная запись уходит в [onPick] (переход решает роль); действия с аккаунтом из
 * карточки (сброс пароля, смена номера) открываются прямо здесь, их итог — в [toast].
 */
@Composable
fun SearchScreen(
    vm: SearchViewModel,
    role: String,
    onBack: () -> Unit,
    onPick: (SearchHit) -> Unit,
    toast: (String) -> Unit,
) {
    val state by vm.state.collectAsStateWithLifecycle()
    val focusManager = LocalFocusManager.current
    // The same holder is started from card taps below and passed to `SearchActionHost` at the end,
    // so the dialog shown belongs to the action that was started.
    val actions = searchActions()
    PoolBackHandler(onBack = onBack)

    // A picked record stores the query among the recent ones before the role's jump runs.
    val pick: (SearchHit) -> Unit = { hit ->
        focusManager.clearFocus()
        vm.rememberQuery()
        onPick(hit)
    }

    // The header and field stay fixed at the top; only the list below them scrolls.
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            ScreenHeader(title = "Поиск", onBack = onBack)
            PoolField(
                state.query,
                vm::onQuery,
                placeholder = searchHint(role),
                trailing = {
                    // Searches at once, without waiting for the typing pause.
                    IconButton(onClick = vm::searchNow) {
                        Icon(painterResource(Res.drawable.ic_magnifying_glass), "Найти", Modifier.size(20.dp), tint = Neutral700)
                    }
                },
            )
        }

        val answer = state.answer
        // `weight(1f)` gives the list all the height left after the header block, so the field
        // never scrolls away.
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // The way back to the list stays above the single-person page, also while it loads.
            if (state.beforeAbout != null) {
                // This item is placed before the `when`, so the back button shows above every
                // branch, including the hint and the error.
                item {
                    PoolButton(
                        "← Назад к списку", vm::backToList, PoolButtonVariant.Ghost, compact = true,
                        modifier = Modifier.padding(horizontal = PoolScreenPadding),
                    )
                }
            }
            when {
                // A blank query with no recent queries adds nothing here, because the `if` has no
                // `else`; only the bottom spacer remains.
                state.query.isBlank() -> if (state.recent.isNotEmpty()) {
                    item(content = ComposableSingletonsSearchScreen.recentKicker)
                    items(state.recent) { s ->
                        RecentRow(s) {
                            // Focus is cleared first so the keyboard hides before the recent query
                            // is searched again.
                            focusManager.clearFocus()
                            vm.useRecent(s)
                        }
                    }
                    item {
                        PoolButton(
                            "Очистить недавние", vm::clearRecent, PoolButtonVariant.Ghost, compact = true,
                            modifier = Modifier.padding(horizontal = PoolScreenPadding),
                        )
                    }
                }
                // Trimming counts only real characters: " a " trims to "a", length 1, which is
                // under 2, so the hint shows even if an older answer is stored. This check comes
                // before loading and error, so a too-short query never shows the spinner or a
                // failure.
                state.query.trim().length < 2 || answer?.tooShort == true ->
                    item(content = ComposableSingletonsSearchScreen.typeMoreHint)
                // Loading is checked before error, so while a retry runs the older error text is
                // hidden.
                state.loading -> item(content = ComposableSingletonsSearchScreen.loadingIndicator)
                // The retry button reruns the current query at once through `searchNow`.
                state.error != null -> item { ErrorState("Поиск не удался", state.error, vm::searchNow) }
                answer != null -> {
                    // Cards marked «Не то» stay hidden until the next answer.
                    val cards = answer.answers.filter { it.intent !in state.hidden }
                    // Each tap on a card action first reports the card through `acted`. Routing
                    // then follows a fixed order: account actions first, then targets with
                    // `about`, and only otherwise a jump, built as a hit whose id is the card's
                    // intent.
                    items(cards) { card ->
                        AnswerCardView(
                            card,
                            onAction = { a ->
                                vm.acted(card)
                                val t = a.target
                                when {
                                    // The phone is known only when the card reads one person.
                                    t.action in ACCOUNT_ACTIONS -> actions.start(t, card.rows.singleOrNull()?.phone)
                                    // A target with about narrows the same question to one person.
                                    t.about != null -> vm.refine(t)
                                    else -> pick(SearchHit(id = card.intent, title = card.title, target = t))
                                }
                            },
                            onRow = { hit ->
                                vm.acted(card)
                                pick(hit)
                            },
                            onAsk = { q -> vm.ask(q.q) },
                            onNotIt = { vm.notIt(card) },
                        )
                    }
                    // Groups with no items are skipped, so no heading is shown without rows under
                    // it.
                    answer.groups.filter { it.items.isNotEmpty() }.forEach { group ->
                        item { Kicker(group.title) }
                        items(group.items) { hit -> HitRow(hit) { pick(hit) } }
                        // "Show more" appears only while the answer says more exist and the group
                        // kind has not been expanded yet.
                        if (group.more && group.kind !in state.expanded) {
                            item {
                                // While this group's next page loads, the button shows a loading
                                // label and is disabled, so repeated taps send no extra requests.
                                val busy = group.kind in state.moreLoading
                                PoolButton(
                                    if (busy) "Загружаем…" else "Показать ещё",
                                    { vm.more(group.kind) },
                                    PoolButtonVariant.Ghost,
                                    enabled = !busy,
                                    compact = true,
                                    modifier = Modifier.padding(horizontal = PoolScreenPadding),
                                )
                            }
                        }
                    }
                    // This test uses the filtered cards. If the user hides every card with «Не то»
                    // and all groups are empty, "nothing found" appears even though the answer had
                    // cards.
                    if (cards.isEmpty() && answer.groups.all { it.items.isEmpty() }) {
                        item(content = ComposableSingletonsSearchScreen.nothingFound)
                    }
                }
            }
            // Added after every branch, so the list always ends with the same bottom space.
            item(content = ComposableSingletonsSearchScreen.bottomSpacer)
        }
    }

    // After a login phone change the search follows the person's new number.
    SearchActionHost(actions, toast, onPhoneChanged = { phone -> vm.ask(phoneDigits(phone)) })
}

/** Подсказка в поле: что ищет эта роль. */
private fun searchHint(role: String): String = when (role) {
    "admin", "owner" -> "Фамилия, телефон, группа или раздел"
    "coach" -> "Ребёнок, родитель, группа или раздел"
    "support" -> "Имя, телефон или раздел"
    else -> "Название раздела"
}

/** Подпись группы в выдаче. */
@Composable
internal fun Kicker(text: String) {
    // Adds the screen's side padding to a section heading so group titles line up with the rows.
    SectionKicker(text, Modifier.padding(horizontal = PoolScreenPadding))
}

/** Найденная запись: заголовок, подзаголовок и подсказка; тап — переход по ней. */
@Composable
internal fun HitRow(hit: SearchHit, onClick: () -> Unit) {
    // `poolBlock` receives the click, so the whole block, not just the title, opens the hit.
    Column(Modifier.fillMaxWidth().poolBlock(onClick = onClick)) {
        Text(hit.title, color = Ink, fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold)
        // A null or blank subtitle adds no line, which keeps rows without one compact.
        hit.subtitle?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
        }
        // The hint is set apart by italics and 3 dp of top space; like the subtitle, it is omitted
        // when blank.
        hit.hint?.takeIf { it.isNotBlank() }?.let {
            Text(
                it,
                Modifier.padding(top = 3.dp),
                color = Neutral700,
                fontSize = 13.sp,
                fontStyle = FontStyle.Italic,
                lineHeight = 17.sp,
            )
        }
    }
}

/** Недавний запрос; тап ищет его снова. */
@Composable
internal fun RecentRow(text: String, onClick: () -> Unit) {
    // `clickable` comes before `padding` in the chain, so the padded area around the text is part
    // of the tap target too.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = PoolScreenPadding, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(Res.drawable.ic_magnifying_glass), null, Modifier.size(18.dp), tint = Neutral700)
        Spacer(Modifier.width(10.dp))
        // Long queries are cut to one line with an ellipsis.
        Text(text, color = Ink, fontSize = 15.sp, lineHeight = 20.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
