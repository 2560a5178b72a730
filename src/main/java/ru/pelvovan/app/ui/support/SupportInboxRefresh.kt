/*
 * Callback that asks the view model to refresh the list when invoked.
 */
package ru.pelvovan.app.ui.support

// Обновление списка обращений

internal class SupportInboxRefresh(
    private val viewModel: SupportViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
