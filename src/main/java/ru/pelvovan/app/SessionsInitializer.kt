/*
 * A factory function that builds a SessionsViewModel from a PoolContainer.
 */
package ru.pelvovan.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras

import ru.pelvovan.app.ui.admin.sections.SessionsViewModel

private class SessionsInitializer(private val pool: PoolContainer) : (CreationExtras) -> ViewModel {
    /**
     * Only the container's api is used, and extras are ignored.
     */
    override fun invoke(extras: CreationExtras): ViewModel = SessionsViewModel(pool.api)
}
