/*
 * Renders one inbox row. The item at the index is cast to SupportThread, which throws if it is
 * anything else, and is shown by SupportThreadRow with a click handler that opens that thread.
 */
package ru.pelvovan.app.ui.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.pelvovan.app.data.remote.SupportThread

class SupportInboxItem(
    private val items: List<Any?>,
    private val viewModel: SupportViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val thread = items[index] as SupportThread
        // The opener is remembered per view model and thread, so a new one is built only when
        // either changes.
        SupportThreadRow(thread, remember(viewModel, thread) { SupportThreadOpener(viewModel, thread) })
    }
}
