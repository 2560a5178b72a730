/*
 * Renders a lazy-list row by index: the item is cast to StaffEvent and shown by EventRow with a
 * remembered open action.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.pelvovan.app.data.remote.StaffEvent

/** Renders one event row; tapping it opens the event. */
internal class AdminEventItemContent(private val items: List<Any>, private val model: EventsViewModel) :
    @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, idx: Int) {
        val e = items[idx] as StaffEvent
        // Keying remember on model and event reuses one action across recompositions.
        EventRow(event = e, onClick = remember(model, e) { OpenEventAction(model, e) })
    }
}
