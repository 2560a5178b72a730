/*
 * A factory function that builds a PoolWeekViewModel from a PoolContainer.
 */
package ru.pelvovan.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras

import ru.pelvovan.app.ui.admin.sections.PoolWeekViewModel

private class PoolWeekInitializer(private val pool: PoolContainer) : (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel {
        // Extras are ignored, and both the container's api and its session are passed.
        return PoolWeekViewModel(pool.api, pool.session)
    }
}
