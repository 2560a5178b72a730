/*
 * Disposal result for the host's effect; disposing it calls closeAll on the captured view model.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.runtime.DisposableEffectResult

class LaneBookingHostDisposable(private val vm: LaneBookingsViewModel) : DisposableEffectResult {
    override fun dispose() {
        vm.closeAll()
    }
}
