/*
 * Maps a staff section to the composable that draws it, so the admin shell can switch screens by
 * passing one value. Most sections share the caller's AdminViewModel, and every screen gets the
 * same back callback. The lane book builds its own view model from the pool API taken from
 * composition. SectionStub gives a header plus an empty-state message for sections without a
 * screen.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.ui.admin.AdminViewModel
import ru.pelvovan.app.ui.common.LaneBookSectionScreen
import ru.pelvovan.app.ui.common.LaneBookingsViewModel

// Shows the screen of the given staff section.
@Composable
fun AdminSectionScreen(
    section: AdminSection,
    viewModel: AdminViewModel,
    onBack: () -> Unit,
) {
    // Each branch picks one screen; News, Register and Sauna take only onBack and get no
    // AdminViewModel.
    when (section) {
        AdminSection.Schedule -> PoolScheduleScreen(viewModel, onBack)
        AdminSection.News -> BlogScreen(onBack)
        AdminSection.Register -> AdminRegisterScreen(onBack)
        AdminSection.Events -> AdminEventsScreen(viewModel, onBack)
        AdminSection.Hall -> AdminHallScreen(viewModel, onBack)
        AdminSection.PoolSettings -> PoolSettingsScreen(viewModel, onBack)
        AdminSection.Sessions -> AdminSessionsScreen(viewModel, onBack)
        AdminSection.LaneBook -> {
            // The pool is read during composition, but the factory runs only when no
            // LaneBookingsViewModel is stored yet for the current owner, so an existing instance
            // keeps the api it was created with.
            val pool = LocalPool.current
            LaneBookSectionScreen(
                viewModel(
                    factory = viewModelFactory { initializer { LaneBookingsViewModel(pool.api) } },
                ),
                readOnly = false,
                onBack = onBack,
            )
        }
        AdminSection.Attention -> AdminAttentionScreen(viewModel, onBack)
        AdminSection.Journal -> AdminJournalScreen(viewModel, onBack)
        AdminSection.Questions -> AdminQuestionsScreen(viewModel, onBack)
        AdminSection.SickRestorations -> SickRestorationsScreen(viewModel, onBack)
        AdminSection.Receipts -> AdminReceiptsScreen(viewModel, onBack)
        AdminSection.Notifications -> StaffNotificationsScreen(viewModel, onBack)
        AdminSection.ShootConsent -> AdminConsentScreen(viewModel, onBack)
        AdminSection.Money -> AdminMoneyScreen(viewModel, onBack)
        AdminSection.Sauna -> SaunaScreen(onBack)
    }
}

// Placeholder for a staff section that is not available in the app yet.
@Composable
fun SectionStub(title: String, onBack: () -> Unit) {
    Column(modifier = Modifier.padding(horizontal = PoolScreenPadding)) {
        ScreenHeader(title = title, onBack = onBack)
        // The message tells staff that the section is still being built and for now exists only in
        // the cabinet on the website.
        EmptyState(
            title = "Раздел в работе",
            text = "Пока он есть только в кабинете на сайте.",
        )
    }
}
