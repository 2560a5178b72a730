/*
 * Wraps a receiver as a zero-argument function reference; invoking it casts the receiver to
 * AdminViewModel and calls openNewGroup.
 */
package ru.pelvovan.app.ui.admin

import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenNewGroupReference(
    receiver: Any?,
) : () -> Unit,
    FunctionReferenceImpl(
        0,
        receiver,
        AdminViewModel::class.java,
        "openNewGroup",
        "openNewGroup()V",
        0,
    ) {
    override fun invoke() {
        (this.receiver as AdminViewModel).openNewGroup()
    }
}
