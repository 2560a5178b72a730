/*
 * Wraps SearchViewModel.backToList as a no-argument callback; each invoke calls it once.
 */
package ru.pelvovan.app.ui.search

internal class BackToListRef(
    val viewModel: SearchViewModel
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    
    override fun invoke() {
        viewModel.backToList()
    }
}
