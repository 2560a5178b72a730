/*
 * Wraps SearchViewModel.searchNow as a no-argument callback; each invoke calls it once.
 */
package ru.pelvovan.app.ui.search

internal class SearchNowRef(
    val viewModel: SearchViewModel
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    
    override fun invoke() {
        viewModel.searchNow()
    }
}
