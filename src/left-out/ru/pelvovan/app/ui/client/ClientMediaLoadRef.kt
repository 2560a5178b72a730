/*
 * Wraps a ClientViewModel as a no-argument function whose invocation calls its loadMedia method.
 */
package ru.pelvovan.app.ui.client

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ClientMediaLoadRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, ClientViewModel::class.java, "loadMedia", "loadMedia()V", 0),
    Function0<Unit> {
    override operator fun invoke() {
        (this.receiver as ClientViewModel).loadMedia()
    }
}
