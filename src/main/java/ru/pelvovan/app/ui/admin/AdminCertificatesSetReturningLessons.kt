package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState

import ru.pelvovan.app.data.remote.PoolRequest

/** Sets the request whose lessons are being returned in state. */
private class AdminCertificatesSetReturningLessons(
    private val request: PoolRequest,
    private val returningLessonsState: MutableState<PoolRequest?>,
) : () -> Unit {
    /**
     * The request is fixed at construction, so every call stores that same request.
     */
    override fun invoke() {
        setReturningLessons(returningLessonsState, request)
    }
}
