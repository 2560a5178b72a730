package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding

@Composable
fun ClientTransferScreen(model: ClientViewModel, onBack: () -> Unit) {
  val state by model.state.collectAsStateWithLifecycle()
  // Nothing is drawn until an athlete is selected.
  val athlete = state.selected ?: return
  val expelled = athlete.expelledNow
  // An expelled athlete gets the rejoin screen instead; returning here skips this screen's back
  // handler, state and group loading.
  if (expelled != null) {
    ClientRejoinScreen(model, athlete, expelled, onBack)
    return
  }

  PoolBackHandler(onBack = onBack)

  // Keyed by athlete.id, so the picked group and reason reset when another athlete is selected.
  var pickedGroupId by remember(athlete.id) { mutableStateOf<String?>(null) }
  var reason by remember(athlete.id) { mutableStateOf("") }

  LaunchedEffect(athlete.id) { model.loadTransferGroups(athlete) }

  // A transfer counts as waiting if the athlete already has a pending request or one is in the request list.
  val pending = athlete.pendingRequest
  val waiting = pending?.waiting == true ||
    state.requests.any { it.kind == "transfer" && it.status == "pending" && it.athleteId == athlete.id }
  // Only the first group counts as current; null when groups are null or empty.
  val currentGroup = athlete.groups?.firstOrNull()

  LazyColumn(modifier = Modifier.fillMaxWidth()) {
    item {
      Column(
        modifier = Modifier.padding(horizontal = PoolScreenPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        ScreenHeader(title = "Другая группа", subtitle = athlete.fullName, onBack = onBack)

        // With name "A" and coach "B" this reads "Группы со свободными местами. Сейчас — «A», B.";
        // without a coach the ", B" part is dropped.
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

    // Loading takes priority, so the "no free groups" note never shows while groups are still
    // being fetched.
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
        picked = pickedGroupId,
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
          val note = if (waiting) "Заявка уже ждёт решения — дождитесь ответа."
            else "Администратор ответит в чате. До решения ${nameAccusative(athlete.firstName)} ждут в прежней группе."
          // Tapping without a picked group returns from the click lambda, so neither the request
          // nor onBack runs. Otherwise the screen closes right after the request is issued,
          // without waiting for its result.
          PoolButton(
            text = "Отправить заявку",
            onClick = {
              model.createTransferRequest(athlete, pickedGroupId ?: return@PoolButton, reason)
              onBack()
            },
            enabled = pickedGroupId != null && !waiting && !state.busy,
            fillWidth = true,
          )
          Text(text = note, color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 8.dp))
        }
      }
    }

    item { Spacer(Modifier.height(40.dp)) }
  }
}
