/*
 * Pull-to-refresh handler that reloads the booking list through the view model.
 */
package ru.pelvovan.app.ui.common

class LaneBookListRefresh(private val vm: LaneBookingsViewModel) : () -> Unit {
    override fun invoke() {
        vm.loadList()
    }
}
