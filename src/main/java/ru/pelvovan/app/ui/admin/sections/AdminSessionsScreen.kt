package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.ui.admin.AdminViewModel
import ru.pelvovan.app.ui.common.LaneBookingHost
import ru.pelvovan.app.ui.common.LaneBookingsViewModel

private val GUEST_KINDS = setOf("makeup", "single", "trial")

@Composable
fun AdminSessionsScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    val pool = LocalPool.current
    // The initializer runs only when this owner has no SessionsViewModel yet, so recompositions
    // reuse the instance built with the first pool's api.
    val model: SessionsViewModel = viewModel(factory = viewModelFactory {
        initializer { SessionsViewModel(pool.api) }
    })
    val state by model.state.collectAsStateWithLifecycle()
    val booking: LaneBookingsViewModel = viewModel(factory = viewModelFactory {
        initializer { LaneBookingsViewModel(pool.api) }
    })
    LaneBookingHost(booking) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // An opened session shows its roster; otherwise the day's session list is shown.
            if (state.details != null) SessionRoster(state.details!!, model)
            else SessionsOfDay(state, model, booking, onBack)
            // Drawn last in the Box so the toast sits above the list or roster; an error takes
            // precedence over a plain message.
            PoolToastHost(state.error ?: state.message, model::toastDismiss)
        }
    }
}
