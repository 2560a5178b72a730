package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.Session

/**
 * Opens the given session in the view model.
 */
private class OpenSessionAction(
    private val viewModel: SessionsViewModel,
    private val session: Session,
) : () -> Unit {
    /**
     * Reads session.id at call time from the session fixed at construction.
     */
    override fun invoke() {
        viewModel.open(session.id)
    }
}
