/*
 * Builds the texts and Compose dialogs that warn an admin that a child may already exist in the
 * pool. Plain string helpers turn TwinCandidate and PoolRequest data into display lines, and every
 * dialog and the pairs screen reuses them, so a candidate reads the same everywhere. The approve
 * dialog keeps one piece of local state, the candidate awaiting confirmation, and shows either the
 * candidate list or the confirmation dialog. The retry dialog works only from the server's message
 * text. The pairs screen reads pairs from AdminViewModel state and passes card opening and
 * "different children" marks back to the view model.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.isoToShown
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.data.remote.TwinCandidate
import ru.pelvovan.app.data.remote.TwinPair

/** Заголовок предупреждения о двойнике: уверенное совпадение или возможное. */
fun twinsTitle(twins: List<TwinCandidate>): String =
    if (twins.any { it.strong }) "Похоже, это тот же ребёнок" else "Возможно, тот же ребёнок"

/** Дата рождения кандидата, а без неё — год рождения. */
fun twinBorn(twin: TwinCandidate): String? =
    twin.birthDate?.let(::isoToShown)?.takeIf { it.isNotBlank() }
        ?: twin.birthYear?.let { "$it г. р." }

/** Где сейчас ребёнок кандидата: группа, ожидание или никуда не записан. */
fun twinWhere(twin: TwinCandidate): String = when {
    // Groups win over the waiting flag, so a child who is in a group and also has a pending
    // request is shown by group; a blank groups string counts as no group.
    !twin.groups.isNullOrBlank() -> "группа «${twin.groups}»"
    twin.waiting -> "заявка на запись ждёт решения"
    else -> "без группы"
}

/**
 * Подробная строка о кандидате: имя с номером и рождение, семья с телефоном
 * родителя и где ребёнок записан.
 */
fun twinLine(twin: TwinCandidate): String {
    // Each part is dropped when null. A candidate with no shown birth yields just the name part,
    // and the name always falls back to "Без имени", so the child part is never empty.
    val child = listOfNotNull(
        listOfNotNull(twin.name.ifBlank { "Без имени" }, kidNoText(twin.accountNo)).joinToString(" "),
        twinBorn(twin),
    ).joinToString(", ")
    // sameFamily wins over the parent's name, and the name falls back to "в другой семье", so the
    // first element is never null. Only the phone part can drop out.
    val parent = listOfNotNull(
        if (twin.sameFamily) "в этой же семье"
        else twin.parentName?.takeIf { it.isNotBlank() }?.let { "родитель $it" }
            ?: "в другой семье",
        twin.parentPhone?.takeIf { it.isNotBlank() }?.let(::formatPhone),
    ).joinToString(", ")
    // The three parts are joined with dashes. For example, a same-family child with no phone in
    // group "Старт" ends as "… — в этой же семье — группа «Старт»".
    return listOf(child, parent, twinWhere(twin)).joinToString(" — ")
}

/**
 * Предупреждение о возможных двойниках: заголовок и строка о каждом кандидате.
 * Если задан [onOpenCard], под каждым кандидатом есть кнопка перехода в его карточку.
 */
@Composable
fun TwinWarning(twins: List<TwinCandidate>, onOpenCard: ((String) -> Unit)?) {
    // The title goes first and then one line per candidate. With an empty list, only the
    // "Возможно" title is drawn.
    Column(modifier = Modifier.padding(top = 4.dp)) {
        Text(
            twinsTitle(twins),
            color = Magenta700,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 17.sp,
        )
        for (twin in twins) {
            Text(
                twinLine(twin),
                modifier = Modifier.padding(top = 2.dp),
                color = Ink,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
            // A null callback hides every card button. The list is then read-only, for places
            // where opening a card makes no sense.
            if (onOpenCard != null) {
                // The callback receives athleteId, the candidate's card id, not the owner or the
                // request.
                PoolButton(
                    "Открыть карточку",
                    { onOpenCard(twin.athleteId) },
                    variant = PoolButtonVariant.Ghost,
                    compact = true,
                    modifier = Modifier.offset(x = (-6).dp),
                )
            }
        }
    }
}

/**
 * Решение по возможному двойнику при одобрении заявки. Под каждым кандидатом
 * можно сказать «это тот же ребёнок» (с отдельным подтверждением), а внизу —
 * одобрить заявку как другого ребёнка:
 *  - [onSame]       - тот же ребёнок, подтверждено;
 *  - [onDifferent]  - другой ребёнок (тёзка);
 *  - [onJoin]       - тот же ребёнок, записать в группу тренера. [onJoin]=null
 *                     прячет этот вариант, как и кандидат без владельца;
 *  - [onClose]      - отмена.
 */
@Composable
fun TwinApproveDialog(
    request: PoolRequest,
    onSame: (TwinCandidate) -> Unit,
    onDifferent: () -> Unit,
    onClose: () -> Unit,
    onJoin: ((TwinCandidate) -> Unit)? = null,
) {
    // A request without twins still opens the dialog, with the weaker title, no candidates, and
    // only the "different child" action left.
    val twins = request.twins ?: emptyList()
    // A non-null value means the confirmation view is shown instead of the list. It is remembered
    // so it survives recomposition while the dialog stays in composition.
    var ask by remember { mutableStateOf<TwinCandidate?>(null) }

    // Кандидат, про которого тренер нажал «Это тот же ребёнок».
    val sameCandidate = ask

    // Dismissing or pressing "Назад" only clears ask and goes back to the list. onSame is the only
    // way out to the caller from here.
    if (sameCandidate != null) {
        // [Да, тот же] -> onSame, [Назад] -> к списку. Что именно
        // произойдёт, проговариваем здесь - там, где тренер подтверждает.
        PoolDialog(
            title = "Это тот же ребёнок?",
            onDismiss = { ask = null },
            actions = {
                PoolButton("Назад", { ask = null }, variant = PoolButtonVariant.Secondary)
                PoolButton("Да, тот же", { onSame(sameCandidate) }, destructive = true)
            },
        ) {
            Text(
                twinLine(sameCandidate),
                color = Ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 19.sp,
            )
            Spacer(Modifier.height(8.dp))
            // The consequence text is built from the same request and candidate that onSame
            // receives, so the wording matches the action being confirmed.
            Text(
                sameChildConsequence(request, sameCandidate),
                color = Neutral700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
        // The early return keeps the list dialog out of composition, so only one PoolDialog is on
        // screen at a time.
        return
    }

    // The order is the full date, then the request's year, then the payload's year. For example, a
    // date that isoToShown turns blank falls back to the year as "2015 г. р.".
    val born = (request.childBirthDate?.let(::isoToShown)?.takeIf { it.isNotBlank() })
        ?: ((request.childBirthYear ?: request.payload?.birthYear)?.let { "$it г. р." })
    // Only "Отмена" sits in the dialog's action row. The decision buttons live inside the scrolled
    // body next to the candidates they concern.
    PoolDialog(
        title = "Возможный дубль",
        onDismiss = onClose,
        actions = { PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary) },
    ) {
        // Кандидатов может быть много; даём прокрутку, чтобы кнопки внизу
        // оставались достижимы.
        Column(
            modifier = Modifier
                .heightIn(max = 460.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // The child's name, birth and target group are joined with middle dots, and missing
            // parts are skipped. With only who present, no separators appear.
            val who = listOfNotNull(
                request.who,
                born,
                request.groupName?.let { "в «$it»" },
            ).joinToString(" · ")
            Text(
                who,
                color = Ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 21.sp,
            )
            // The title helper's "strong" check decides the wording here too. One strong candidate
            // is enough for "Похоже".
            Text(
                "${twinsTitle(twins)} — уже есть в бассейне:",
                modifier = Modifier.padding(top = 6.dp),
                color = Magenta700, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold, lineHeight = 19.sp,
            )
            for (twin in twins) {
                Text(
                    twinLine(twin),
                    modifier = Modifier.padding(top = 10.dp),
                    color = Ink,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                )
                // Кнопка под каждым кандидатом - чтобы было сразу ясно, к кому
                // относится «да»; дальше тренер ещё подтверждает выбор.
                Spacer(Modifier.height(6.dp))
                // This only records the candidate in ask. The actual onSame call waits for the
                // confirmation view.
                PoolButton(
                    "Это тот же ребёнок",
                    { ask = twin },
                    variant = PoolButtonVariant.Secondary,
                    destructive = true,
                    compact = true,
                )
                // Записать того же ребёнка в группу тренера: только при [onJoin]
                // и если у кандидата есть владелец.
                if (onJoin != null && twin.ownerId != null) {
                    Spacer(Modifier.height(6.dp))
                    PoolButton(
                        "Тот же ребёнок — записать в группу тренера",
                        { onJoin(twin) },
                        variant = PoolButtonVariant.Secondary,
                        compact = true,
                        maxLines = 2,
                    )
                }
            }
            // This button does not depend on any candidate, so it stays available even when twins
            // is empty.
            Spacer(Modifier.height(16.dp))
            // Ни один кандидат не подошёл: это другой ребёнок.
            PoolButton(
                "Другой ребёнок (тёзка) — одобрить",
                onDifferent,
                fullWidth = true,
                maxLines = 2,
            )
            Text(
                "Сервер запомнит, что это разные дети, и больше об этой паре не спросит.",
                modifier = Modifier.padding(top = 8.dp),
                color = Neutral700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
        }
    }
}

/**
 * Что станет с заявкой, если тренер подтвердит, что это тот же ребёнок.
 */
fun sameChildConsequence(request: PoolRequest, twin: TwinCandidate): String = buildString {
    // The base sentence is always present, and clauses are appended only for conditions that hold.
    append("Заявка будет отклонена")
    // Archiving is mentioned only when the request already has its own card, which is athleteId
    // here.
    if (request.athleteId != null) append(", карточка из заявки уйдёт в архив")
    // Merging families is mentioned only when the two children belong to different families.
    if (!twin.sameFamily) append(", родители станут одной семьёй")
    append(". ")
    // For example, a request with its own card, another family and byCoach false reads: "Заявка
    // будет отклонена, карточка из заявки уйдёт в архив, родители станут одной семьёй. Родителю
    // придёт объяснение."
    append(if (request.byCoach) "Тренеру придёт объяснение." else "Родителю придёт объяснение.")
}

/**
 * Возможный дубль, о котором сообщил сервер. Если это тот же ребёнок — просто
 * отмена; иначе [onApprove] одобряет его как другого ребёнка.
 */
@Composable
fun TwinRetryDialog(retry: TwinRetry, onApprove: () -> Unit, onClose: () -> Unit) {
    // Из сообщения сервера убираем префикс и хвост про подтверждение - ниже
    // проговариваем его сами. Остаются совпадения, разделённые «; ».
    val lines = retry.message
        .removePrefix("Возможный дубль:")
        .substringBefore(". Если это тот же ребёнок")
        .split("; ")
        .map { it.trim() }
        .filter { it.isNotBlank() }
    PoolDialog(
        title = "Возможный дубль",
        onDismiss = onClose,
        actions = { PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary) },
    ) {
        Column(
            modifier = Modifier
                .heightIn(max = 460.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Text(
                retry.request.who,
                color = Ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 21.sp,
            )
            // The plural heading is chosen only for two or more parsed lines. An empty parse gets
            // the singular heading and no rows.
            Text(
                if (lines.size > 1) "Похожие дети уже есть в бассейне:" else "Похожий ребёнок уже есть в бассейне:",
                modifier = Modifier.padding(top = 6.dp),
                color = Magenta700, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold, lineHeight = 19.sp,
            )
            // Совпадения строками - как их прислал сервер.
            for (line in lines) {
                Text(
                    line,
                    modifier = Modifier.padding(top = 8.dp),
                    color = Ink,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                )
            }
            Text(
                "Если это тот же ребёнок — заявку оставьте отклонённой: нажмите «Отмена».",
                modifier = Modifier.padding(top = 10.dp),
                color = Neutral700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
            Spacer(Modifier.height(14.dp))
            // Only approval goes to the caller. The same-child case is handled by simply
            // cancelling, as the hint above says.
            PoolButton(
                "Другой ребёнок (тёзка) — одобрить",
                onApprove,
                fullWidth = true,
                maxLines = 2,
            )
            Text(
                "Сервер запомнит, что это разные дети, и больше об этой паре не спросит.",
                modifier = Modifier.padding(top = 8.dp),
                color = Neutral700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
        }
    }
}

/**
 * Новый клиент совпал с уже заведённым ребёнком. Можно открыть карточку
 * найденного, отменить или завести как другого ребёнка ([onDifferent]).
 */
@Composable
fun NewClientTwinDialog(
    found: TwinsFound,
    onDifferent: () -> Unit,
    onOpenCard: (String) -> Unit,
    onClose: () -> Unit,
) {
    PoolDialog(
        title = "Возможно, этот ребёнок уже есть",
        onDismiss = onClose,
        actions = { PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary) },
    ) {
        Column(
            modifier = Modifier
                .heightIn(max = 460.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // With no candidates the server text is the only explanation. A null message shows an
            // empty line, and the buttons still work.
            if (found.twins.isEmpty()) {
                // Кандидатов нет - показываем сообщение сервера как есть.
                Text(
                    found.message.orEmpty(),
                    color = Ink,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                )
            } else {
                // The colon-ended title introduces the list below. The strong or weak wording
                // follows the same rule as elsewhere.
                Text(
                    "${twinsTitle(found.twins)}:",
                    color = Magenta700, fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold, lineHeight = 19.sp,
                )
                for (twin in found.twins) {
                    Text(
                        twinLine(twin),
                        modifier = Modifier.padding(top = 10.dp),
                        color = Ink,
                        fontSize = 14.sp,
                        lineHeight = 19.sp,
                    )
                    // Here the card button is always shown, unlike in TwinWarning, because
                    // onOpenCard is required.
                    PoolButton(
                        "Открыть карточку",
                        { onOpenCard(twin.athleteId) },
                        variant = PoolButtonVariant.Ghost,
                        compact = true,
                        modifier = Modifier.offset(x = (-6).dp),
                    )
                }
            }
            Text(
                "Если это тот же ребёнок — второго не заводите: нажмите «Отмена».",
                modifier = Modifier.padding(top = 10.dp),
                color = Neutral700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
            Spacer(Modifier.height(14.dp))
            // Creating the second child is left to onDifferent. Cancelling and opening a card
            // never trigger it.
            PoolButton(
                "Другой ребёнок — завести",
                onDifferent,
                fullWidth = true,
                maxLines = 2,
            )
        }
    }
}

/**
 * Экран «Возможные дубли»: пары похожих детей, у каждого ребёнка переход в
 * карточку, у пары - отметка «Это разные дети». Тянется вниз для обновления.
 */
@Composable
fun TwinPairsScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    // The lifecycle-aware collection stops reading state while the screen is not at least started.
    val state by viewModel.state.collectAsStateWithLifecycle()
    PoolBackHandler(onBack = onBack)
    // Keyed on Unit, this loads once each time the screen enters composition. Later reloads come
    // from pull-to-refresh or the retry button.
    LaunchedEffect(Unit) { viewModel.loadTwinPairs() }

    val pairs = state.twinPairs
    // The pull indicator shows only when reloading over a list that is already loaded. The first
    // load uses the Loading item below instead.
    val refreshing = state.twinPairsLoading && pairs != null

    PoolRefreshBox(
        refreshing = refreshing,
        onRefresh = viewModel::loadTwinPairs,
    ) {
        LazyColumn(modifier = Modifier.fillMaxWidth()) {
            item {
                Column(modifier = Modifier.padding(horizontal = PoolScreenPadding)) {
                    ScreenHeader(
                        title = "Возможные дубли",
                        subtitle = pairs?.let { "пар: ${it.size}" },
                        onBack = onBack,
                    )
                    Text(
                        "Дети с одинаковыми фамилией и именем и той же датой рождения — " +
                            "или тем же годом, если даты нет. Тёзки бывают: решает тот, кто " +
                            "знает семьи.",
                        modifier = Modifier.padding(bottom = 6.dp),
                        color = Neutral700,
                        fontSize = 14.sp,
                        lineHeight = 19.sp,
                    )
                }
            }

            when {
                // The branch order matters: a missing list means loading while the flag is set,
                // and a failure once it is cleared. Only a loaded list can be empty or shown.
                pairs == null && state.twinPairsLoading -> item { Loading() }
                pairs == null -> item {
                    ErrorState(
                        title = "Список не загрузился",
                        text = "Сервер не ответил. Проверьте связь и повторите.",
                        onRetry = viewModel::loadTwinPairs,
                    )
                }

                // An empty list, unlike null, means the server answered and no unresolved pairs
                // remain.
                pairs.isEmpty() -> item { EmptyState("Все дубли проверены.") }

                else -> {
                    // Items are keyed by pair.key, so keys must be unique in the list. After a
                    // pair is marked and removed, the other rows keep their identity.
                    items(pairs, key = { it.key }) { pair ->
                        TwinPairRow(
                            pair = pair,
                            onOpenCard = { viewModel.openAthlete(it) },
                            onDifferent = { viewModel.markTwinPairDifferent(pair) },
                        )
                    }
                }
            }

            // The trailing spacer is emitted in every state, after the loading, error, empty or
            // list content.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

/**
 * Пара похожих детей: вердикт, оба ребёнка с переходом в карточку и кнопка
 * «Это разные дети».
 */
@Composable
private fun TwinPairRow(
    pair: TwinPair,
    onOpenCard: (String) -> Unit,
    onDifferent: () -> Unit,
) {
    // poolBlock is applied after fillMaxWidth, so the block styling spans the full row width.
    Column(modifier = Modifier
        .fillMaxWidth()
        .poolBlock()) {
        // The strong flag picks both the wording and the color, magenta for strong and cyan for
        // possible.
        Text(
            if (pair.strong) "Похоже, это один ребёнок" else "Возможно, это один ребёнок",
            color = if (pair.strong) Magenta700 else Cyan700,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 17.sp,
        )

        // Both children share one card callback, and each passes its own athleteId.
        TwinChild(pair.a, onOpenCard)
        TwinChild(pair.b, onOpenCard)

        Spacer(Modifier.height(4.dp))
        // Отметка сразу, без отдельного диалога подтверждения.
        PoolButton(
            "Это разные дети",
            onDifferent,
            variant = PoolButtonVariant.Secondary,
            compact = true,
        )
    }
}

/**
 * Один ребёнок пары: имя с номером, рождение и где записан, семья с телефоном
 * родителя и переход в карточку.
 */
@Composable
private fun TwinChild(candidate: TwinCandidate, onOpenCard: (String) -> Unit) {
    Column(modifier = Modifier.padding(top = 8.dp)) {
        // Номер прямо за именем.
        KidNameText(
            name = candidate.name.ifBlank { "Без имени" },
            no = candidate.accountNo,
            fontSize = 15.sp,
            lineHeight = 20.sp,
            fontWeight = FontWeight.SemiBold,
            color = Ink,
        )
        // twinWhere never returns null, so this line is never empty. Without a birth it shows only
        // the placement.
        val born = listOfNotNull(
            twinBorn(candidate),
            twinWhere(candidate),
        ).joinToString(" · ")
        Text(
            born,
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        )
        // Родитель, телефон и пометка «та же семья» - через точку.
        val family = listOfNotNull(
            candidate.parentName?.takeIf { it.isNotBlank() },
            candidate.parentPhone?.takeIf { it.isNotBlank() }?.let(::formatPhone),
            "та же семья".takeIf { candidate.sameFamily },
        ).joinToString(" · ")
        if (family.isNotBlank()) {
            Text(
                family,
                color = Neutral700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
        }
        // The button is shifted left by 6 dp, the same offset as the other card buttons in this
        // file.
        PoolButton(
            "Открыть карточку",
            { onOpenCard(candidate.athleteId) },
            variant = PoolButtonVariant.Ghost,
            compact = true,
            modifier = Modifier.offset(x = (-6).dp),
        )
    }
}
