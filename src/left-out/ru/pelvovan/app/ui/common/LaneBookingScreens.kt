/*
 * Renders the lane booking section. A host switches between the booking list and an open booking
 * card, and it draws a day roster dialog and a submit confirmation over either one. Both screens
 * read their display state from the shared view model and send user actions back to it. The list
 * is requested when the section is first composed, and the view model is closed when the host is
 * disposed.
 */
package ru.pelvovan.app.ui.common

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LaneBookSectionScreen(vm: LaneBookingsViewModel) {
    // Keyed on vm, so the list is requested when the screen enters composition, and again only if
    // a different view model is passed.
    LaunchedEffect(vm) {
        loadLaneBookList(vm)
    }

    when {
        // The spinner shows only while there is no list yet. A reload over a list that is already
        // loaded falls through to the pull-to-refresh indicator instead.
        vm.listLoading && vm.list == null -> {
            Box(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = PoolColors.Secondary)
            }
        }

        // An error replaces the screen only when there is no list to show. If a reload fails after
        // a list was loaded, the old list stays visible and the error is not drawn here.
        vm.listError != null && vm.list == null -> {
            Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                // The branch condition has already checked that listError is non-null.
                Text(text = vm.listError!!, color = PoolColors.ErrorRed, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(8.dp))
                // Retry calls loadList, the same call used for the first load and for
                // pull-to-refresh.
                TextButton(
                    onClick = LaneBookListRetry(vm),
                ) { Text("Повторить", color = PoolColors.Secondary) }
            }
        }

        else -> {
            // list can still be null here, for example when no load is running and no error is
            // set, so null is shown as an empty list.
            val items = vm.list.orEmpty()
            // An empty list shows only the message, without the pull-to-refresh wrapper.
            if (items.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize().padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Заявок пока нет.", color = PoolColors.TextSecondary)
                }
            } else {
                val pullState = rememberPullToRefreshState()
                // isRefreshing follows listLoading, so the indicator stays up until the view model
                // finishes the reload.
                PullToRefreshBox(
                    isRefreshing = vm.listLoading,
                    onRefresh = LaneBookListRefresh(vm),
                    state = pullState,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Each row is keyed by booking id, so ids must be unique within the list
                        // because LazyColumn rejects duplicate keys. Every row gets the content
                        // type null.
                        items(
                            count = items.size,
                            key = LaneBookItemKey({ it.id }, items),
                            contentType = LaneBookItemContentType(LaneBookNullLambda, items),
                        ) { index ->
                            LaneBookItemContent(items, vm, index)
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun LaneBookingHost(vm: LaneBookingsViewModel) {
    // Closes everything the view model has open once the host leaves the composition.
    DisposableEffect(vm) {
        // The effect is keyed on vm, so passing in another view model also closes the previous
        // one.
        LaneBookingHostDisposable(vm)
    }

    // An open card replaces the list entirely, and while it is open the system back press is taken
    // by closeCard.
    if (vm.cardId != null) {
        BackHandler(onBack = vm::closeCard)
        LaneBookingCardPage(vm, vm::closeCard)
    } else {
        LaneBookSectionScreen(vm)
    }

    // Drawn after the page, so the roster dialog appears over either the list or the card.
    if (vm.rosterDay != null) LaneRosterDialog(vm)

    // On confirm, askDay is read before the prompt is closed, nothing is submitted when no day is
    // set, and the new booking is sent with an empty map.
    if (vm.asking) AlertDialog(
        onDismissRequest = { vm.setAsking(false) },
        title = { Text("Подать бронь?") },
        text = {
            Text("Заявка создаётся сразу и виден в расписании. Если все дорожки " +
                "заняты — она попадёт в очередь ожидания.")
        },
        confirmButton = {
            TextButton(onClick = {
                val day = vm.askDay
                vm.setAsking(false)
                if (day != null) vm.submitNew(day, HashMap())
            }) { Text("Подать") }
        },
        dismissButton = {
            TextButton(onClick = { vm.setAsking(false) }) { Text("Отмена") }
        },
    )
}
