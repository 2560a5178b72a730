/*
 * Retry handler for the error screen, which reloads the list through the view model.
 */
package ru.pelvovan.app.ui.common

class LaneBookListRetry(private val vm: LaneBookingsViewModel) : () -> Unit {
    override fun invoke() {
        vm.loadList()
    }
}
