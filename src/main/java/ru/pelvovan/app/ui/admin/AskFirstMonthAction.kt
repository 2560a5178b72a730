/*
 * A no-argument callback that calls askFirstMonth on the view model with its request and fixed
 * arguments false, null, true, null.
 */
package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.PoolRequest

internal class AskFirstMonthAction(private val viewModel: AdminViewModel, private val request: PoolRequest) : Function0<Unit> {
    override fun invoke() {
        viewModel.askFirstMonth(request, false, null, true, null)
    }
}
