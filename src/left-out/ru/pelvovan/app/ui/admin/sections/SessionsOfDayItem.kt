/*
 * Turns a session list into a lazy-list item body that draws the session at the given index.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.pelvovan.app.data.remote.Session

private class SessionsOfDayItem(
    private val items: List<Session>,
    private val viewModel: SessionsViewModel,
) : (@Composable LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        // The action is remembered per viewModel and session, so recomposition reuses it.
        SessionRow(s, remember(viewModel, s) { sessionAction(viewModel, s) })
    }
}
