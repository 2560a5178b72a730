/*
 * Requests the booking list from the view model; called from the section screen's launched effect.
 */
package ru.pelvovan.app.ui.common

fun loadLaneBookList(vm: LaneBookingsViewModel) {
    vm.loadList()
}
