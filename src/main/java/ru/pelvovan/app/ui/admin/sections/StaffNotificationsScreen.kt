package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.ui.admin.AdminViewModel
import ru.pelvovan.app.ui.admin.AthleteCardScreen
import ru.pelvovan.app.ui.common.NotificationsFeedScreen

/**
 * Notifications feed for the staff shell. Opening a notification opens the
 * athlete card; once the card is gone, the feed is shown again.
 */
@Composable
internal fun StaffNotificationsScreen(
    viewModel: AdminViewModel,
    onBack: () -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Set only by a tap here, so a card opened elsewhere in the shared view model does not replace
    // the feed.
    var cardOpen by remember { mutableStateOf(false) }

    val showing = state.card != null || state.cardLoading
    // Once no card is loaded or loading, the flag drops, so a later card needs a new tap.
    LaunchedEffect(showing) {
        if (!showing) cardOpen = false
    }

    // Show the card instead of the feed once a tap happened and a card is
    // loading or loaded — no composite back stack.
    if (cardOpen && showing) {
        AthleteCardScreen(viewModel)
        return
    }

    NotificationsFeedScreen(
        onBack = onBack,
        onOpen = { id ->
            cardOpen = true
            viewModel.openCard(id)
        },
    )
}
