/*
 * A factory function that builds a SupportViewModel from a PoolContainer.
 */
package ru.pelvovan.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras

import ru.pelvovan.app.ui.support.SupportViewModel

private class SupportInitializer(private val pool: PoolContainer) : (CreationExtras) -> ViewModel {
    /**
     * Passes both the api and the session, and the extras argument is ignored.
     */
    override fun invoke(extras: CreationExtras): ViewModel = SupportViewModel(pool.api, pool.session)
}
