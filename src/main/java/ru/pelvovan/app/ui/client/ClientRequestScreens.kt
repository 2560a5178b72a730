/*
 * Compose screens through which a client signs a child up, asks for a transfer or re-enrollment,
 * fixes a returned request and sees the status of sent requests. Each screen collects
 * ClientViewModel.state with lifecycle awareness and renders the slice it needs, such as signup,
 * rejoin, fix, transferGroups or requests. Form edits go back through ViewModel calls like
 * editSignup, editFix, rejoinGroup or submitRejoin, while the screens keep only small local state
 * such as the picked direction, the transfer group or a comment. One LazyListScope builder,
 * groupChoices, draws the group radios for signup, transfer, rejoin and fix, split into sections
 * by the fits flag, and directionOf maps groups to signup directions. The rejoin screen calls
 * openRejoin and then loadTransferGroups when it opens, and it shows only a rejoin form whose
 * athleteId matches the athlete. Pure helpers format questionnaire rows, schedules, request titles
 * and statuses.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.KeyboardType
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolConsentCheck
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.data.remote.GuardianAsked
import ru.pelvovan.app.ui.common.StartDateQuestion
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.SecondParentMatch
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.LaunchedEffect
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.ExpelledInfo
import androidx.compose.foundation.lazy.LazyListScope
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral500
import ru.pelvovan.app.data.remote.PendingRequest
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import kotlin.Pair
import kotlin.collections.listOf
import ru.pelvovan.app.core.design.Ink
import androidx.compose.ui.text.font.FontWeight
import ru.pelvovan.app.core.design.PoolRadio
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.core.design.amountChange
import ru.pelvovan.app.core.design.dayShort
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.months
import ru.pelvovan.app.core.design.weekdayShort
import ru.pelvovan.app.data.remote.GroupSlot
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.ui.admin.lessonsWord
import ru.pelvovan.app.core.design.LaneBeads
import ru.pelvovan.app.core.design.poolBlock

/** Экран записи клиента: без формы записи — список анкет опекунов, иначе — форма записи
 *  с выбором направления из групп. */

@Composable
internal fun ClientSignupScreen(viewModel: ClientViewModel) {
    // Collecting with lifecycle awareness pauses updates while the screen is below the started
    // state. The State object itself, not only its value, is passed down, so list items read the
    // latest value when they recompose.
    val state = viewModel.state.collectAsStateWithLifecycle()
    val ui = state.value
    val s = ui.signup
    // A null signup form selects the guardian-request view. A non-null form replaces that view
    // entirely with the signup form below.
    if (s == null) {
        // Формы записи нет — показываем анкеты опекунов; отмечаем, есть ли среди них неистёкшие.
        val g = ui.guardians
        val askedList = g?.asked ?: emptyList()
        val anyActive = askedList.any { !it.expired }
        // anyActive only decides the header title and intro text. It is true when at least one
        // request is unexpired, so a list with one expired and one live request still reads as
        // waiting.
        LazyColumn(Modifier.fillMaxWidth()) { clientSignupScreenContent(askedList, viewModel, anyActive, state) }
        return
    }
    // Выбранное направление сбрасывается при смене года формы.
    val selDir = remember(s.year) { mutableStateOf<String?>(null) }
    // Направление выводится из групп формы; если направление единственное, оно выбрано по умолчанию.
    val dirs = signupDirections(s.groups)
    val dir = selDir.value ?: dirs.singleOrNull()?.key
    // Example: if every group maps to one direction, dirs has one entry, so dir equals its key
    // without a tap and no direction buttons are drawn. With no groups at all, dirs is empty and
    // dir stays null.
    LazyColumn(Modifier.fillMaxWidth()) { signupForm(s, dirs, dir, viewModel, state, selDir) }
}

/**
 * The order here sets the order of the direction buttons. signupDirections appends the catch-all
 * entry after these five, and directionOf treats any discipline key not listed here as that
 * catch-all.
 */
private val SIGNUP_DIRECTIONS = listOf(
    "classic" to "Классическое плавание",
    "fins" to "Плавание в ластах",
    "sync" to "Синхронное плавание",
    "preschool" to "Дошкольники",
    "aqua" to "Аква",
)

/**
 * Row of direction buttons, each labelled with its title and group count. The button whose key
 * equals directionToShow is Primary and the rest are Secondary. directionToShow may come from the
 * single-direction default, while selectedDirection holds only explicit taps.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LazyItemScope.directionItem(
    directionToShow: String?,
    directionGroups: List<SignupDirection>,
    selectedDirection: MutableState<String?>,
    model: ClientViewModel,
): Unit {
    Column(
        modifier = Modifier.padding(horizontal = (PoolScreenPadding)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SectionKicker("Направление")

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.0f.dp),
            verticalArrangement = Arrangement.spacedBy(8.0f.dp)
        ) {
            for (direction in directionGroups) {
                // The click lambda is remembered per selection holder, direction and model, so
                // each button keeps a stable callback across recompositions.
                val key = remember(selectedDirection, direction, model) {
                    {
                        selectedDirection.value = direction.key
                        // Drop the chosen group if it does not belong to the newly picked direction.
                        model.editSignup { current ->
                            val stillFits = current.groups.any {
                                // Example: the chosen group has discipline fins. Tapping classic
                                // finds no group with that id in classic, so groupId becomes null,
                                // and the start-date block of the form disappears, since it is
                                // drawn only while groupId is set.
                                it.id == current.groupId && directionOf(it) == direction.key
                            }
                            if (stillFits) current else current.copy(groupId = null)
                        }
                        Unit
                    }
                }

                PoolButton(
                    text = direction.title + " · " + direction.count,
                    onClick = key,
                    variant = (if (directionToShow == direction.key) PoolButtonVariant.Primary else PoolButtonVariant.Secondary),
                    compact = true
                )
            }
        }
        // directionToShow is null only when nothing was tapped. A single direction is defaulted,
        // and this item is drawn only when there is more than one direction.
        if ((directionToShow == null)) {
            Text(
                text = "Выберите направление — покажем его группы.",
                modifier = Modifier.padding(top = (8.0f).dp),
                color = Neutral700,
                fontSize = 14.0f.sp,
                lineHeight = 19.0f.sp
            )
        }
    }
    Unit
}

@Composable
private fun LazyItemScope.guardianItem(
    guardianHint: SecondParentMatch,
    model: ClientViewModel,
    state: State<ClientState>,
): Unit {
    // guardianBusy is read during composition, so the banner follows the current busy flag. The
    // access request lambda is created once per model.
    val guardianBusy = state.value.guardianBusy
    val key = remember(model) { { model.askGuardianAccess() } }
    SecondParentBanner(guardianHint, guardianBusy, key)
}

/**
 * Transfer request screen. An athlete with a non-null expelledNow is sent to the rejoin screen
 * instead, and nothing renders while no athlete is selected.
 */
@Composable
fun ClientTransferScreen(model: ClientViewModel, onBack: () -> Unit) {
  val state by model.state.collectAsStateWithLifecycle()
  val athlete = state.selected ?: return
  val expelled = athlete.expelledNow
  if (expelled != null) {
    ClientRejoinScreen(model, athlete, expelled, onBack)
    return
  }

  PoolBackHandler(onBack = onBack)

  // The picked group and the reason are keyed on athlete.id. Switching to another athlete starts
  // an empty form, while recompositions for the same athlete keep what was typed.
  var pickedGroupId by remember(athlete.id) { mutableStateOf<String?>(null) }
  var reason by remember(athlete.id) { mutableStateOf("") }

  // Runs once per athlete id. The list below shows a loader while state.loadingTransfer is set,
  // and afterwards draws state.transferGroups.
  LaunchedEffect(athlete.id) { model.loadTransferGroups(athlete) }

  // A transfer counts as waiting if the athlete already has a pending request or one is in the request list.
  val pending = athlete.pendingRequest
  // Example: athlete.pendingRequest is null, but state.requests holds an entry with kind transfer,
  // status pending and this athleteId. waiting is then true, the note appears and the send button
  // stays disabled.
  val waiting = pending?.waiting == true ||
    state.requests.any { it.kind == "transfer" && it.status == "pending" && it.athleteId == athlete.id }
  // Only the first listed group counts as current. A null or empty list leaves currentGroup null,
  // and the note ends after its first sentence.
  val currentGroup = athlete.groups?.firstOrNull()

  LazyColumn(modifier = Modifier.fillMaxWidth()) {
    item {
      Column(
        modifier = Modifier.padding(horizontal = PoolScreenPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        ScreenHeader(title = "Другая группа", subtitle = athlete.fullName, onBack = onBack)

        // Example: a current group A with coach C appends « Сейчас — «A», C.». Without a coach
        // name the comma part is left out.
        val freeNote = buildString {
          append("Группы со свободными местами.")
          if (currentGroup != null) {
            val coach = currentGroup.coachName?.let { ", $it" } ?: ""
            append(" Сейчас — «${currentGroup.name}»$coach.")
          }
        }
        Text(
          text = freeNote,
          color = Neutral700,
          fontSize = 15.sp,
          lineHeight = 22.sp,
          modifier = Modifier.padding(bottom = 10.dp),
        )

        if (waiting) {
          NoteText("Заявка уже ждёт решения — дождитесь ответа.", color = Cyan700)
        }
      }
    }

    item { ScreenError(state.error) }

    // Loading is checked before emptiness, so an empty list during loading shows the spinner
    // rather than the no-groups note.
    if (state.loadingTransfer) {
      item {
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 48.dp)) {
          RotatingPaw(tint = Cyan700, modifier = Modifier.align(Alignment.Center))
        }
      }
    } else if (state.transferGroups.isEmpty()) {
      item { Note(text = "Свободных групп сейчас нет — загляните позже.") }
    } else {
      groupChoices(
        groups = state.transferGroups,
        selectedId = pickedGroupId,
        onPick = { id -> pickedGroupId = if (pickedGroupId == id) null else id },
        keyPrefix = "transfer",
      )
      item {
        Column(
          modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 12.dp),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start,
        ) {
          PoolField(
            value = reason,
            onValueChange = { reason = it },
            label = "Почему переводимся",
            placeholder = "сменился график, удобнее вечером…",
          )
        }
      }
      item {
        Column(
          modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 6.dp),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start,
        ) {
          // Uses the same waiting flag as the header note. When not waiting, the note names the
          // athlete through nameAccusative of firstName.
          val note = if (waiting) "Заявка уже ждёт решения — дождитесь ответа."
            else "Администратор ответит в чате. До решения ${nameAccusative(athlete.firstName)} ждут в прежней группе."
          // With pickedGroupId null the click lambda returns before sending or going back, and the
          // enabled flag already blocks that tap. After createTransferRequest returns, onBack runs
          // at once, without waiting for a result in state.
          PoolButton(
            text = "Отправить заявку",
            onClick = {
              model.createTransferRequest(athlete, pickedGroupId ?: return@PoolButton, reason)
              onBack()
            },
            enabled = pickedGroupId != null && !waiting && !state.busy,
            fullWidth = true,
          )
          Text(text = note, color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 8.dp))
        }
      }
    }

    item { Spacer(Modifier.height(40.dp)) }
  }
}

/**
 * Re-enrollment screen for an athlete with an active expulsion. Its list body is built by
 * rejoinScreenContent from the rejoin form held in the ViewModel.
 */
@Composable
private fun ClientRejoinScreen(
    model: ClientViewModel,
    athlete: Athlete,
    info: ExpelledInfo,
    onBack: () -> Unit,
) {
    val state = model.state.collectAsStateWithLifecycle()
    // The header arrow and the system back both go through closeAndBack, so closeRejoin runs
    // before navigation whichever way the user leaves.
    val closeAndBack = remember(model, onBack) {
        {
            model.closeRejoin()
            onBack()
        }
    }
    PoolBackHandler(onBack = closeAndBack)
    val comment = remember(athlete.id) { mutableStateOf("") }
    // openRejoin runs before loadTransferGroups inside one coroutine. Both run again only when
    // athlete.id changes.
    LaunchedEffect(athlete.id) {
        model.openRejoin(athlete)
        model.loadTransferGroups(athlete)
    }

    // Only a rejoin form that belongs to this athlete is shown.
    val form = state.value.rejoin?.takeIf { it.athleteId == athlete.id }
    val activeGroupId = form?.groupId
    // Only a request that is waiting or returned counts. Its presence shows a note and disables
    // sending, while a request in any other state does not block a new one.
    val pendingRequest = athlete.pendingRequest?.takeIf { it.waiting || it.returned }
    // The value of today() reaches the start-date question as minDate. It travels through the
    // clientId parameter of rejoinScreenContent and the selectedId parameter of
    // ClientRejoinStartDateItem.
    val today = today()
    LazyColumn(Modifier.fillMaxWidth()) {
        // The argument order matters here. closeAndBack becomes the header's onBack, and the plain
        // onBack becomes onSubmitted, which is handed to submitRejoin.
        rejoinScreenContent(
            activeGroupId,
            form,
            athlete,
            closeAndBack,
            info,
            pendingRequest,
            state,
            model,
            today,
            comment,
            onBack,
        )
    }
}

private fun transferFieldOne(state: MutableState<String?>): String? = state.value

private fun transferFieldTwo(state: MutableState<String>): String = state.value

/**
 * Sends a transfer only when a group id is held. With no id it returns without sending and without
 * going back.
 */
private fun clientTransferSubmit(
    model: ClientViewModel,
    athlete: Athlete,
    groupId: MutableState<String?>,
    comment: MutableState<String>,
    onBack: () -> Unit,
) {
    val group = transferFieldOne(groupId) ?: return
    model.createTransferRequest(athlete, group, transferFieldTwo(comment)); onBack()
}

private fun rejoinFieldValue(state: MutableState<String>): String = state.value

/** List content of the rejoin screen: header, group choice, start day, comment and the send button. */
private fun LazyListScope.rejoinScreenContent(
    group: String?, form: RejoinForm?, athlete: Athlete, onBack: () -> Unit, info: ExpelledInfo,
    request: PendingRequest?, state: State<ClientState>, model: ClientViewModel,
    clientId: String, comment: MutableState<String>, onSubmitted: () -> Unit,
) {
    // The group parameter is the form's groupId, so the selected group lives in the ViewModel
    // rather than in local state.
    item {
        Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 0.dp)) {
            ScreenHeader(title = "Заявка на зачисление", subtitle = athlete.fullName, onBack = onBack)
            Text(
                "${info.text}. Выберите группу и день, с которого ребёнок снова начнёт ходить, " +
                    "проверьте анкету — администратор подтвердит зачисление.",
                modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 10.dp),
                fontSize = 15.sp, color = Neutral700, lineHeight = 22.sp,
            )
            // request.returned selects the text pointing to the Children section. Otherwise the
            // request is waiting, and the note names its group.
            if (request != null) {
                NoteText(
                    if (request.returned) "Заявку вернули на исправление — исправьте её в «Детях»."
                    else "Заявка в группу «${request.group}» уже ждёт решения — дождитесь ответа.",
                    Cyan700,
                )
            }
        }
    }
    item { ScreenError(state.value.error) }
    // Same order as the transfer screen: loader first, then the empty note, then the choices and
    // form rows.
    if (state.value.loadingTransfer) item { ScreenLoader() }
    else if (state.value.transferGroups.isEmpty()) item {
        Text("Открытых групп пока нет.",
            modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 0.dp),
            fontSize = 14.sp, color = Neutral500)
    } else {
        // Taps go to rejoinGroupSelected, which toggles through model.rejoinGroup. The highlighted
        // row changes only once the ViewModel updates form.groupId.
        groupChoices(state.value.transferGroups, group, "rejoin") { rejoinGroupSelected(model, group, it) }
        // Start day choice appears only once a group is picked.
        if (form != null && group != null) item { ClientRejoinStartDateItem(form, model, clientId, state) }
        // The questionnaire check is drawn even before a form exists. With a null form it shows
        // the loading text and stays disabled.
        item { ClientRejoinAnketaItem(form, model, athlete, state) }
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 12.dp)) {
                PoolField(
                    value = comment.value,
                    onValueChange = { comment.value = it.take(500) },
                    label = "Комментарий для администратора",
                    placeholder = "удобные дни, вопросы…",
                )
            }
        }
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 6.dp)) {
                PoolButton(
                    "Отправить заявку",
                    enabled = form != null && group != null && form.start.readyFor(group) && request == null && !state.value.busy,
                    onClick = { model.submitRejoin(comment.value, onSubmitted) },
                )
                // form.error is drawn in magenta under the button. A null form or a null error
                // draws nothing here.
                val problem = form?.error
                if (problem != null) {
                    Text(problem,
                        modifier = Modifier.padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 0.dp),
                        fontSize = 14.sp, color = Magenta700, lineHeight = 19.sp)
                    // Problems with the questionnaire get a direct way to fix them.
                    if (problem.contains("анкет", ignoreCase = true)) {
                        Spacer(Modifier.height(6.dp))
                        PoolButton("Изменить в анкете", onClick = { model.openAnketa(athlete) },
                            variant = PoolButtonVariant.Secondary)
                    }
                }
                Text(
                    "Администратор ответит в чате. Когда запись подтвердят, расписание и квитанции снова появятся в приложении.",
                    modifier = Modifier.padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 0.dp),
                    fontSize = 13.sp, color = Neutral700, lineHeight = 18.sp,
                )
            }
        }
    }
    item { Spacer(Modifier.height(24.dp)) }
}

// Tapping the already selected group clears the selection.
private fun rejoinGroupSelected(
    model: ClientViewModel,
    selectedId: String?,
    id: String,
) {
    // Example: with g1 selected, tapping g1 sends null and tapping g2 sends g2.
    model.rejoinGroup(if (selectedId == id) null else id)
}

/**
 * Rejoin start-day question. It is inactive while the client state is busy, its pick and retry
 * callbacks are bound once per model, and minDate receives whatever the caller passes as
 * selectedId.
 */
@Composable
private fun LazyItemScope.ClientRejoinStartDateItem(
    form: RejoinForm,
    model: ClientViewModel,
    selectedId: String?,
    state: State<ClientState>,
) {
    StartDateQuestion(
        choice = form.start,
        onPick = remember(model) { model::pickRejoinStart },
        onRetry = remember(model) { model::retryRejoinStart },
        modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 8.dp),
        enabled = !clientRejoinStateOf(state).busy,
        question = "С какого дня ребёнок снова начнёт ходить?",
        hint = "Выберите точную или примерную дату — администратор увидит её в заявке.",
        sumNote = "Сумму за месяц возвращения назовёт администратор при одобрении заявки.",
        minDate = selectedId,
    )
}

/**
 * Binds the questionnaire check to the rejoin form. It is checked only when anketaChecked is true,
 * so a null form reads as unchecked and disabled.
 */
@Composable
private fun LazyItemScope.ClientRejoinAnketaItem(
    form: RejoinForm?,
    model: ClientViewModel,
    athlete: Athlete,
    state: State<ClientState>,
) {
    RejoinAnketaCheck(
        anketa = form?.anketa,
        checked = form?.anketaChecked == true,
        enabled = form != null && !clientRejoinStateOf(state).busy,
        onToggle = remember(model) { model::checkRejoinAnketa },
        onEdit = remember(model, athlete) { { model.openAnketa(athlete) } },
        modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 8.dp),
    )
}

/**
 * Submits the rejoin with the current comment text and the given callback.
 */
private fun onRequestRejoin(
    model: ClientViewModel,
    function: () -> Unit,
    state: MutableState<String>,
) {
    model.submitRejoin(rejoinFieldValue(state), function)
}

/**
 * Блок проверки анкеты:
 *  - каждое поле на отдельной строке;
 *  - чек проверки над кнопкой «Изменить в анкете»;
 *  - пустые поля подсвечены, видно, чего не дозаполнено.
 */
@Composable
private fun RejoinAnketaCheck(
    anketa: Map<String, String>?,
    checked: Boolean,
    enabled: Boolean,
    onToggle: (Boolean) -> Unit,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        SectionKicker("Проверьте данные в анкете", Modifier.padding(bottom = 6.dp))
        // A null map means the questionnaire has not arrived yet. An empty map still goes through
        // rejoinAnketaRows and shows all seven rows as not filled.
        if (anketa == null) {
            Text("Загружаем анкету…", color = Neutral700, fontSize = 14.sp)
        } else {
            rejoinAnketaRows(anketa).forEach { (label, value) ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        text = label,
                        color = Neutral700,
                        fontSize = 14.sp,
                        lineHeight = 19.sp,
                        modifier = Modifier.width(128.dp),
                    )
                    Text(
                        text = value ?: "не заполнено",
                        color = if (value == null) Magenta700 else Ink,
                        fontSize = 14.sp,
                        lineHeight = 19.sp,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        PoolConsentCheck(
            checked = checked,
            title = "Данные в анкете верны",
            subtitle = "По анкете мы заново сформируем договор и согласие на обработку данных. Если персональные данные изменились, измените их, пожалуйста, в анкете.",
            onToggle = { value -> if (enabled) onToggle(value) },
            legalLinks = false,
        )
        Spacer(Modifier.height(8.dp))
        PoolButton(
            text = "Изменить в анкете",
            onClick = onEdit,
            variant = PoolButtonVariant.Secondary,
            enabled = enabled,
            fullWidth = true,
        )
    }
}

/** Значение поля анкеты, обрезанное по краям. */
private fun Map<String, String>.v(key: String): String = this[key]?.trim().orEmpty()

/** Склеивает непустые части строки анкеты через разделитель; пусто → null. */
private fun joinNonBlank(separator: String, vararg parts: String): String? =
    parts.filter { it.isNotBlank() }.joinToString(separator).ifBlank { null }

/**
 * Строки анкеты: Ребёнок, Заказчик, Паспорт, Адрес регистрации,
 * Адрес проживания, Телефон, Почта.
 * Пустые поля → null (покажем «не заполнено» и подсветим).
 */
fun rejoinAnketaRows(data: Map<String, String>): List<Pair<String, String?>> {
    // A filled child_fio wins. Otherwise the name is built from the last, first and middle parts
    // in that order. Example: child_fio blank, last L, first F, middle blank gives "L F".
    val childFio = data.v("child_fio").ifBlank {
        joinNonBlank(
            " ",
            data.v("child_last_name"),
            data.v("child_first_name"),
            data.v("child_middle_name"),
        ).orEmpty()
    }
    // Each pair is a label and a value, with null for missing data. Example: series "12 34",
    // number "567890" and a blank issued field give "12 34 567890". With issued X it becomes "12
    // 34 567890, выдан X", and all three blank give null.
    return listOf(
        "Ребёнок" to joinNonBlank(", ", childFio, data.v("child_birth_date")),
        "Заказчик" to data.v("customer_fio").ifBlank { null },
        "Паспорт" to joinNonBlank(
            ", ",
            joinNonBlank(" ", data.v("passport_series"), data.v("passport_number")).orEmpty(),
            data.v("passport_issued").let { if (it.isBlank()) "" else "выдан $it" },
        ),
        "Адрес регистрации" to data.v("address_registered").ifBlank { null },
        "Адрес проживания" to data.v("address_actual").ifBlank { null },
        "Телефон" to data.v("customer_phone").ifBlank { null },
        "Почта" to data.v("customer_email").takeIf { it.isNotBlank() },
    )
}

/**
 * Bottom part of the fix screen, drawn under the scrolling list by the other
 * ClientFixRequestScreen overload. It shows a same-name warning, the form error, the send button
 * and a note about where the request goes.
 */
@Composable
fun ClientFixRequestScreen(
    model: ClientViewModel,
    form: FixForm,
    athlete: Athlete?,
    willOpenFreshGroup: Boolean,
) {
    LazyColumn {
        item {
            Column(
                Modifier.padding(PoolScreenPadding, 16.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                if (form.sameName) {
                    // ФИО ребёнка совпало с ФИО родителя: просим исправить или подтвердить.
                    Text(
                        "ФИО ребёнка совпадает с вашим.",
                        color = RowStatus.Crit.Ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 20.sp,
                    )
                    Text(
                        "Нужны фамилия и имя ребёнка, который будет заниматься.",
                        modifier = Modifier.padding(top = 2.dp, bottom = 10.dp),
                        color = Ink,
                        fontSize = 14.sp,
                        lineHeight = 19.sp,
                    )
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        PoolButton(
                            text = "Исправить данные ребёнка",
                            onClick = { model.editFix { it } },
                            compact = true,
                        )
                        // Confirming calls sendFix with true. The main send button below stays
                        // disabled while sameName is set.
                        PoolButton(
                            text = "Всё верно, занимается он(а)",
                            onClick = { model.sendFix(true) },
                            variant = PoolButtonVariant.Ghost,
                            compact = true,
                        )
                    }
                    Spacer(Modifier.height(14.dp))
                }
                // Any form error is shown. The documents button is added only when needsDocuments
                // is set and the athlete was found.
                form.error?.let { error ->
                    Text(
                        error,
                        modifier = Modifier.padding(bottom = 8.dp),
                        color = RowStatus.Crit.Ink,
                        fontSize = 14.sp,
                        lineHeight = 19.sp,
                    )
                    // Ошибку можно исправить только через анкету спортсмена.
                    if (form.needsDocuments && athlete != null) {
                        PoolButton(
                            text = "Открыть анкету",
                            onClick = { model.openDocuments(athlete) },
                            variant = PoolButtonVariant.Secondary,
                            compact = true,
                        )
                        Spacer(Modifier.height(10.dp))
                    }
                }
                // Enabled only when canSend holds and the same-name warning is not pending.
                PoolButton(
                    text = "Отправить",
                    onClick = { model.sendFix() },
                    enabled = form.canSend && !form.sameName,
                    fullWidth = true,
                )
                Text(
                    when {
                        // The caller computes willOpenFreshGroup as groupId differing from
                        // initialGroupId, which selects the new-group wording.
                        willOpenFreshGroup ->
                            "Заявка уйдёт администратору уже с новой группой."
                        else -> "Заявка уйдёт администратору снова — очередь начинать заново не нужно."
                    },
                    modifier = Modifier.padding(top = 8.dp),
                    color = Neutral700,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }
        }
    }
}

/**
 * Child data rows of the fix list: names, birth year and, when askDate is set, the exact birth
 * date. For enrolled children the year and date fields are disabled.
 */
private fun LazyListScope.childFields(form: FixForm, viewModel: ClientViewModel) {
    item { Spacer(Modifier.height(7.dp)) }
    item {
        Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 7.dp)) {
            PoolField(
                form.lastName,
                remember(viewModel) { { v: String -> viewModel.editFix { it.copy(lastName = v) } } },
                "Фамилия ребёнка",
            )
        }
    }
    item {
        Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 7.dp)) {
            PoolField(
                form.firstName,
                remember(viewModel) { { v: String -> viewModel.editFix { it.copy(firstName = v) } } },
                "Имя",
            )
        }
    }
    item {
        Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 7.dp)) {
            PoolField(
                form.middleName,
                remember(viewModel) { { v: String -> viewModel.editFix { it.copy(middleName = v) } } },
                "Отчество",
                hint = "Если есть",
            )
        }
    }
    item {
        Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 7.dp)) {
            // Enrolled children get a hint and a locked year. The range error appears only for an
            // editable four-digit year that fails yearValid, so partial input never shows it.
            val hint = if (form.enrolled) "Год рождения записанного ребёнка меняет администратор" else null
            // Example: input "20a15x" keeps "2015", and a birthDate of "2015-06-01" is kept.
            // Typing "201" clears that date, because its first four characters no longer match.
            PoolField(
                form.year,
                remember(viewModel) {
                    { v: String ->
                        val digits = v.filter { it.isDigit() }.take(4)
                        // Keep the full birth date only while it still starts with the entered year.
                        viewModel.editFix {
                            it.copy(
                                year = digits,
                                birthDate = it.birthDate.takeIf { date -> date.take(4) == digits } ?: "",
                            )
                        }
                    }
                },
                "Год рождения",
                keyboardType = KeyboardType.Number,
                enabled = !form.enrolled,
                hint = hint,
                error = if (!form.enrolled && form.year.length == 4 && !form.yearValid) "От 1920 до ${form.thisYear}" else null,
            )
        }
    }
    // The date field writes both birthDate and its first four characters as year, which keeps the
    // two consistent.
    if (form.askDate) {
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 7.dp)) {
                DateField(
                    form.birthDate,
                    remember(viewModel) {
                        { iso: String -> viewModel.editFix { it.copy(year = iso.take(4), birthDate = iso) } }
                    },
                    "Дата рождения",
                    !form.enrolled,
                    "Как в свидетельстве о рождении",
                )
            }
        }
    }
}

/**
 * Key for groups whose discipline is missing or is not among the signup directions.
 */
private const val OTHER_KEY = "other"

// Направление записи по группе: её дисциплина, если она есть среди направлений записи,
// иначе всё уходит в «other».
private fun directionOf(group: Group): String =
    group.discipline?.takeIf { key -> SIGNUP_DIRECTIONS.any { it.first == key } } ?: OTHER_KEY

/**
 * Counts groups per direction and drops empty entries, keeping the SIGNUP_DIRECTIONS order with
 * other last. Example: disciplines classic, classic and null give classic 2 and other 1, and
 * nothing else.
 */
private fun signupDirections(groups: List<Group>): List<SignupDirection> =
    (SIGNUP_DIRECTIONS + (OTHER_KEY to "Другие группы")).map { (key, label) ->
        SignupDirection(key, label, groups.count { directionOf(it) == key })
    }.filter { it.count > 0 }

// Варианты выбора группы. Строки идут по ключу `id`, а не по позиции в списке.
// Если хоть у одной группы есть разметка fits, список разносится на две ветки:
// подходящие и остальные, каждая со своим заголовком.
private fun LazyListScope.groupChoices(
    groups: List<Group>,
    selectedId: String?,
    keyPrefix: String,
    onPick: (String) -> Unit,
) {
    // Each row key joins the prefix and the group id, so rows keep their state when the list
    // reorders. The click lambda is remembered per onPick and group.
    fun rows(list: List<Group>) {
        for (g in list) {
            item(key = "$keyPrefix-${g.id}") {
                GroupRadio(
                    group = g,
                    selected = selectedId == g.id,
                    onClick = remember(onPick, g) { { onPick(g.id) } },
                )
            }
        }
    }

    // Без разметки fits — выбор без веток.
    val sectioned = groups.any { it.fits != null }
    if (!sectioned) {
        rows(groups)
        return
    }
    // Once sectioning is on, fits null counts as accessible. Example: fits true, null, false puts
    // the first two under the first header and the last under the second. A header is skipped when
    // its part is empty.
    val accessible = groups.filter { it.fits != false }
    val inaccessible = groups.filter { it.fits == false }
    if (accessible.isNotEmpty()) {
        item(key = "$keyPrefix-fits") { SectionGroupHeader("ДОСТУПНЫ ВАМ") }
        rows(accessible)
    }
    if (inaccessible.isNotEmpty()) {
        item(key = "$keyPrefix-others") { SectionGroupHeader("ДОСТУПНЫ ДРУГИЕ ГРУППЫ") }
        rows(inaccessible)
    }
}

// Строка выбора группы: тренер, расписание и дорожка первого занятия в подписи,
// число свободных мест справа. Тег с условием набора показывается только у групп,
// которые ученику не подходят.
@Composable
private fun GroupRadio(group: Group, selected: Boolean, onClick: () -> Unit) {
    // intake is kept only for groups marked as not fitting, so fitting and unmarked groups show no
    // tag.
    val intake = group.intake?.takeIf { group.fits == false }
    val fitTag: (@Composable () -> Unit)? =
        if (intake == null) null else {
            { Tag(intake, RowStatus.Info) }
        }
    // The caption joins coach, schedule and the lane of the first slot with " · ", skipping
    // missing parts. scheduleText always returns text, so the schedule part is always there.
    PoolRadio(
        selected,
        onClick,
        group.name,
        listOfNotNull(
            group.coachName,
            scheduleText(group),
            group.slots.orEmpty().firstOrNull()?.lane?.let { "дорожка $it" },
        ).joinToString(" · "),
        {
            Text(
                text = if (group.free > 0) "свободно ${group.free}" else "мест нет",
                color = if (group.free > 0) Cyan700 else RowStatus.Crit.Ink,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
        },
        endWidget = fitTag,
    )
}

/**
 * Summary drawn above the send button once a group and a start date to send exist. The group line
 * is skipped for a null or blank name.
 */
@Composable
fun SignupSummary(groupName: String?, start: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Text("Вы указали", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 19.sp)
        if (!groupName.isNullOrBlank()) Text("Группа: $groupName", color = Ink, fontSize = 14.sp, lineHeight = 19.sp)
        Text("Начало занятий: ${dayShort(start)}", color = Ink, fontSize = 14.sp, lineHeight = 19.sp)
        Text(
            "Сумму за первый месяц назовёт администратор при одобрении заявки. Квитанции придут в кабинет.",
            modifier = Modifier.padding(top = 2.dp),
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    }
}

/**
 * Slots are grouped by shownTime, and the groups are ordered by their lowest weekday number, with
 * the days inside each group sorted. A null or empty slot list gives an empty string, so the
 * fallback text is returned.
 */
fun scheduleText(group: Group): String {
    // «Пн, Чт 19:00 · Сб 11:00» — собираем слоты.
    val slots: List<GroupSlot> = group.slots ?: emptyList()
    return slots.groupBy { it.shownTime }.entries.sortedBy { e -> e.value.minOf { it.weekday } }
        .joinToString(" · ") { (time, list) ->
            val days = list.map { it.weekday }.sorted().joinToString(", ") { weekdayShort(it) }
            "$days $time"
        }
        .ifBlank { "расписание уточняется" }
}

/**
 * Only receipt disputes have an outcome. The amountChange result wins; when it is null, a makeup
 * count gives the lessons-returned text. With neither, the result is null and no line is drawn.
 */
fun disputeOutcome(request: PoolRequest): String? {
    if (request.kind != "receipt_dispute") return null
    return amountChange(request.payload?.amount, request.payload?.newAmount)
        ?: request.payload?.makeup?.let { "вернули $it ${lessonsWord(it)}, сумма прежняя" }
}

/**
 * Titles by request kind. Any unlisted kind is titled as a payment, with months defaulting to 1
 * when absent.
 */
private fun requestTitle(r: PoolRequest): String = when (r.kind) {
    "signup" -> "Запись: ${r.who}"
    "rejoin" -> "Повторная запись: ${r.who}"
    "transfer" -> "Перевод в «${r.groupName ?: "другую группу"}»"
    "makeup_drop" -> "Отказ от восстановления"
    "recalc" -> "Просьба о перерасчёте"
    "athlete_remove" -> "Просьба убрать из списка"
    "receipt_dispute" -> {
        // A missing or blank period, or a blank monthTitle result, falls back to the word "месяц".
        val m = r.payload?.period?.let(::monthTitle).orEmpty().ifBlank { "месяц" }
        "Оспорена квитанция за $m"
    }
    else -> "Оплата за ${months(r.months ?: 1)}"
}

private fun LazyListScope.clientSignupScreenContent(
    list: List<GuardianAsked>,
    model: ClientViewModel,
    z: Boolean,
    state: State<ClientState>,
) {
            // Заголовок, строка бусин и поясняющий текст; кнопка записи только при пустом списке.
            item {
                Column(
                    modifier = Modifier.padding(horizontal = PoolScreenPadding),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Three header states: no requests means a fresh signup, at least one
                    // unexpired request (z) means waiting, and only expired requests mean the
                    // request is stale.
                    ScreenHeader(
                        title = when {
                            list.isEmpty() -> "Запишите ребёнка"
                            z -> "Ждём ответа на запрос доступа"
                            else -> "Запрос доступа устарел"
                        },
                    )

                    LaneBeads(0, 7)

                    Spacer(Modifier.height(14.dp))
                    val introText = when {
                        list.isEmpty() ->
                            "Выберите группу по возрасту и отправьте заявку. Администратор подтвердит запись, и расписание появится здесь."
                        z -> "Основной родитель получил ваш запрос. Как только он даст доступ, ребёнок появится здесь — с расписанием, посещениями и квитанциями. Записывать его заново не нужно."
                        else -> "Основной родитель не ответил за две недели. Попросите доступ снова или свяжитесь с ним — записывать ребёнка заново не нужно."
                    }
                    Text(
                        text = introText,
                        color = Neutral700,
                        fontSize = 15.sp,
                        lineHeight = 22.sp,
                    )
                    if (list.isEmpty()) {
                        Spacer(Modifier.height(18.dp))
                        PoolButton(
                            text = "Записать ребёнка",
                            onClick = remember(model) { model::openSignup },
                            fullWidth = true,
                        )
                    }
                }
            }

            // Errors from the shared state appear between the header and the guardian list.
            item { ScreenError(signupState(state).error) }

            // Дети, по которым отправлен запрос доступа.
            guardianAskedItems(
                list,
                signupState(state).guardianBusy,
                model::cancelGuardianAsk,
                model::renewGuardianAsk,
                false,
            )

            // Запись ещё одного ребёнка показывается, только когда список не пуст.
            if (list.isNotEmpty()) {
                // The fixed key keeps this row apart from the request rows, which are keyed by id.
                item(key = "signup-other") {
                    Column(
                        modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 12.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        PoolButton(
                            text = "Записать другого ребёнка",
                            onClick = remember(model) { model::openSignup },
                            fullWidth = true,
                            variant = PoolButtonVariant.Ghost,
                        )
                    }
                }
            }

            // Request rows are keyed "request-" plus id, so ids must be unique within the list, as
            // LazyColumn rejects duplicate keys.
            if (signupState(state).requests.isNotEmpty()) {
                item { Section("Ваши заявки") }
                for (request in signupState(state).requests) {
                    item(key = "request-" + request.id) { RequestStatusRow(request) }
                }
            }
}

private fun signupText(state: MutableState<String>): String {
    return state.value
}

/**
 * Maps a server status to a label and a row colour. Any status not listed, pending included, shows
 * as waiting.
 */
private fun requestStatusOf(status: String): Pair<String, RowStatus> = when (status) {
    "approved" -> "одобрено" to RowStatus.Ok
    "rejected" -> "отклонено" to RowStatus.Crit
    "returned" -> "требует исправления" to RowStatus.Crit
    "draft" -> "не отправлена" to RowStatus.Crit
    else -> "ждёт решения" to RowStatus.Wait
}

/** Дата начала занятий по заявке на зачисление, пока заявка ждёт решения, не отправлена или возвращена. */
fun signupStart(request: PoolRequest): String? =
    if (request.kind == "signup" && request.payload?.startDate?.isNotBlank() == true && request.status in setOf("pending", "draft", "returned"))
        request.payload?.startDate else null

/** Строка статуса заявки: заголовок, статус, подпись, дата начала, исход спора и замечание проверяющего. */
@Composable
fun RequestStatusRow(request: PoolRequest, caption: String? = null) {
    // A rejected request with a non-blank guardianRequest is shown as withdrawn. This check comes
    // first, so it beats the closed-approved case, and it also changes how the review note is
    // drawn.
    val guardianClosed = request.status == "rejected" && request.payload?.guardianRequest?.isNotBlank() == true
    val (statusLabel, statusStyle) = when {
        // Отклонённая заявка с просьбой опекуна показывается как снятая.
        guardianClosed -> "снята" to RowStatus.Wait
        // Закрытая одобренная заявка показывается как рассмотренная.
        request.payload?.closed == true && request.status == "approved" -> "рассмотрено" to RowStatus.Wait
        else -> requestStatusOf(request.status)
    }
    Column(modifier = Modifier.fillMaxWidth().poolBlock(), verticalArrangement = Arrangement.Top) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(requestTitle(request), modifier = Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp, color = Ink)
            Spacer(Modifier.width(10.dp))
            Text(statusLabel, fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.SemiBold, color = statusStyle.Ink)
        }
        if (!caption.isNullOrBlank()) {
            Text(caption, fontSize = 13.5.sp, lineHeight = 18.sp, color = Neutral700)
        }
        // The start date appears only for signup requests that are still pending, drafted or
        // returned, as signupStart decides.
        val start = signupStart(request)
        if (start != null) {
            Text("Начало занятий: ${dayShort(start)}", fontSize = 13.5.sp, lineHeight = 18.sp, color = Neutral700)
        }
        disputeOutcome(request)?.let { Text(it, fontSize = 13.5.sp, lineHeight = 18.sp, color = Ink) }
        // A blank note counts as none. For withdrawn guardian requests the note is plain grey;
        // otherwise it is quoted, red for rejected or returned requests and grey for the rest.
        val rr = request.reviewNote?.takeIf { it.isNotBlank() }
        if (rr != null) {
            if (guardianClosed) {
                NoteText(rr, Neutral700)
            } else {
                val color = when (request.status) { "rejected", "returned" -> RowStatus.Crit.Ink; else -> Neutral700 }
                NoteText("«$rr»", color)
            }
        }
    }
}
/** Заголовок раздела в списке, с полями экрана. */
@Composable
private fun Section(title: String) {
    Column(Modifier.padding(horizontal = PoolScreenPadding)) { SectionKicker(title) }
}

/**
 * Reads the current value at call time. Inside item content this read makes the item recompose
 * when the state changes.
 */
private fun signupState(state: State<ClientState>): ClientState = state.value

private fun clientRejoinStateOf(state: State<ClientState>): ClientState = state.value

/**
 * Форма записи ребёнка: ребёнок, направление и группа, день начала занятий, согласие и отправка.
 * Отправленная заявка ждёт анкету — без неё администратору она не уйдёт.
 */
private fun LazyListScope.signupForm(
    form: SignupForm,
    dirs: List<SignupDirection>,
    dir: String?,
    model: ClientViewModel,
    state: State<ClientState>,
    selectedDirection: MutableState<String?>,
) {
    item {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            // Back closes the signup through CloseSignupAction bound to the model, remembered per
            // model.
            ScreenHeader("Запишите ребёнка", subtitle = "заявка администратору", onBack = remember(model) { CloseSignupAction(model)::invoke })
        }
    }
    item { ScreenError(signupState(state).error) }
    item(content = ComposableSingletonsClientRequestScreensKt.childSection)
    item {
        Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 7.dp)) {
            PoolField(form.lastName, { v -> model.editSignup { it.copy(lastName = v) } }, "Фамилия ребёнка")
            Spacer(Modifier.height(10.dp))
            PoolField(form.firstName, { v -> model.editSignup { it.copy(firstName = v) } }, "Имя ребёнка")
            Spacer(Modifier.height(10.dp))
            // Same year rule as the fix form: digits only, at most four, and the birth date
            // survives only while it starts with that year.
            PoolField(
                form.year,
                { v -> model.editSignup { it.copy(year = v.filter { c -> c.isDigit() }.take(4), birthDate = it.birthDate.takeIf { d -> d.take(4) == v.filter { c -> c.isDigit() }.take(4) } ?: "") } },
                "Год рождения",
                keyboardType = KeyboardType.Number,
                error = if (form.year.length == 4 && !form.yearValid) "Проверьте год рождения" else null,
            )
            Spacer(Modifier.height(10.dp))
            // Picking a date also overwrites the year with the date's first four characters.
            DateField(
                form.birthDate,
                { iso -> model.editSignup { it.copy(birthDate = iso, year = iso.take(4)) } },
                "Дата рождения",
                hint = "Если знаете точно — по ней бассейн узнает, записан ли ребёнок другим родителем",
            )
            Spacer(Modifier.height(10.dp))
            PoolField(form.parentName, { v -> model.editSignup { it.copy(parentName = v) } }, "Как к вам обращаться")
        }
    }
    // When the form reports a match, a keyed banner offers to ask for access instead of a new
    // signup.
    form.match?.let { match -> item(key = "second-parent") { guardianItem(match, model, state) } }
    when {
        // The order decides which single hint shows. An invalid year hides groups entirely, even
        // loaded ones; then loading, then an empty list. Groups are drawn only when none of these
        // apply.
        !form.yearValid -> item(content = ComposableSingletonsClientRequestScreensKt.birthYearFirstHint)
        form.loadingGroups -> item(content = ComposableSingletonsClientRequestScreensKt.requestGroupsLoading)
        form.groups.isEmpty() -> item(content = ComposableSingletonsClientRequestScreensKt.noVacantGroupsRequestHint)
        else -> {
            // Direction buttons appear only when there is more than one direction.
            if (dirs.size > 1) item(key = "directions") { directionItem(dir, dirs, selectedDirection, model) }
            // With several directions the groups appear once one is picked.
            val shown = if (dir != null) form.groups.filter { directionOf(it) == dir } else if (dirs.size > 1) emptyList() else form.groups
            if (shown.isNotEmpty()) {
                item(content = ComposableSingletonsClientRequestScreensKt.requestGroupKicker)
                // Tapping the selected group clears groupId, which also removes the start-date
                // question below.
                groupChoices(shown, form.groupId, "signup") { id -> model.editSignup { it.copy(groupId = if (it.groupId == id) null else id) } }
                item(content = ComposableSingletonsClientRequestScreensKt.groupTransferHint)
            }
        }
    }
    // The start question exists only while a group is chosen, and it is disabled while the state
    // is busy.
    if (form.groupId != null) {
        item(key = "signup-start") {
            StartDateQuestion(
                choice = form.start,
                onPick = remember(model) { PickSignupStartAction(model)::invoke },
                onRetry = remember(model) { RetrySignupStartAction(model)::invoke },
                modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 8.dp),
                enabled = !signupState(state).busy,
            )
        }
    }
    item {
        PoolConsentCheck(
            checked = form.consent,
            title = "Согласен на обработку персональных данных — своих и ребёнка",
            subtitle = "Фамилия, год рождения, справки и посещаемость нужны бассейну для договора, допуска к воде и квитанций.",
            onToggle = { v -> model.editSignup { it.copy(consent = v) } },
        )
    }
    item {
        Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 12.dp)) {
            // The summary needs both a chosen group and a start value ready to send. The group
            // name is looked up in form.groups and may be null.
            val start = form.start.toSend
            if (form.groupId != null && start != null) {
                SignupSummary(form.groups.firstOrNull { it.id == form.groupId }?.name, start)
                Spacer(Modifier.height(12.dp))
            }
            // While busy, the button both changes its label and is disabled, so a second tap
            // cannot start another send.
            PoolButton(
                if (signupState(state).busy) "Отправляю…" else "Отправить заявку",
                remember(model) { SendSignupAction(model)::invoke },
                enabled = form.canSend && !signupState(state).busy,
                fullWidth = true,
            )
            // The notes add context: one for a found match, one while consent is off, and the
            // questionnaire note, which is always shown.
            if (form.match != null) {
                NoteText("Заявка не нужна: этого ребёнка уже записали — смотрите выше.")
            }
            if (!form.consent) {
                NoteText("Без согласия записать нельзя: бассейн не вправе хранить данные ребёнка.")
            }
            NoteText("Дальше откроется анкета: без неё заявка администратору не уйдёт.")
        }
    }
    item(content = ComposableSingletonsClientRequestScreensKt.formBottomSpacer)
}

/**
 * Исправление возвращённой заявки: данные ребёнка, группа и день начала прокручиваются,
 * кнопка отправки с подсказкой стоит внизу.
 */
@Composable
fun ClientFixRequestScreen(model: ClientViewModel) {
    val state by model.state.collectAsStateWithLifecycle()
    // Nothing renders until the ViewModel holds a fix form.
    val form = state.fix ?: return
    // The athlete may be missing from state.athletes. The header then falls back to a title for
    // the request kind, and the documents button is hidden.
    val athlete = state.athletes.firstOrNull { it.id == form.athleteId }
    val close = remember(model) { CloseFixAction(model)::invoke }
    // The system back and the header arrow share close, bound once per model.
    PoolBackHandler(onBack = close)
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the list all the space left after the bottom part, which keeps the send
        // button pinned below the scrolling fields.
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            item {
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    ScreenHeader("Исправить заявку", subtitle = athlete?.fullName ?: requestKindTitle(form.kind), onBack = close)
                    // The administrator's note is shown in red, and only when it is non-blank.
                    form.note?.takeIf { it.isNotBlank() }?.let { NoteText("Администратор: «$it»", RowStatus.Crit.Ink) }
                }
            }
            item { ScreenError(state.error) }
            item(content = ComposableSingletonsClientRequestScreensKt.childSection)
            childFields(form, model)
            // The group choice is shown only for signup, transfer and rejoin fixes. Taps toggle
            // groupId through editFix.
            if (form.kind in setOf("signup", "transfer", "rejoin")) {
                item(content = ComposableSingletonsClientRequestScreensKt.childGroupKicker)
                when {
                    form.loadingGroups -> item(content = ComposableSingletonsClientRequestScreensKt.childGroupsLoading)
                    form.groups.isEmpty() -> item(content = ComposableSingletonsClientRequestScreensKt.noVacantGroupsChatHint)
                    else -> groupChoices(form.groups, form.groupId, "fix") { id ->
                        model.editFix { it.copy(groupId = if (it.groupId == id) null else id) }
                    }
                }
            }
            // The start day is asked only for signup fixes with a group chosen, and it is disabled
            // while the fix is sending.
            if (form.kind == "signup" && form.groupId != null) {
                item(key = "fix-start") {
                    StartDateQuestion(
                        choice = form.start,
                        onPick = remember(model) { PickFixStartAction(model)::invoke },
                        onRetry = remember(model) { RetryFixStartAction(model)::invoke },
                        modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 8.dp),
                        enabled = !form.sending,
                    )
                }
            }
            item(content = ComposableSingletonsClientRequestScreensKt.formBottomSpacer)
        }
        // Example: initialGroupId g1 and current groupId g2 give willOpenFreshGroup true and the
        // new-group note.
        ClientFixRequestScreen(model, form, athlete, willOpenFreshGroup = form.groupId != form.initialGroupId)
    }
    // Сервер нашёл ребёнка у другого родителя — предлагаем попросить доступ.
    SecondParentAskHost(model, state)
}

/**
 * Fallback subtitle by request kind. Unknown kinds get the generic word.
 */
private fun requestKindTitle(kind: String): String = when (kind) {
    "signup" -> "Запись в группу"
    "transfer" -> "Перевод в другую группу"
    "rejoin" -> "Повторная запись"
    else -> "Заявка"
}
