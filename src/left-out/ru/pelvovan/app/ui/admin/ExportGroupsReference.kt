/*
 * Wraps a receiver as a zero-argument function reference; invoking it casts the receiver to
 * AdminViewModel and calls exportGroups.
 */
package ru.pelvovan.app.ui.admin

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExportGroupsReference(
    receiver: Any?,
) : () -> Unit,
    FunctionReferenceImpl(
        0,
        receiver,
        AdminViewModel::class.java,
        "exportGroups",
        "exportGroups()V",
        0,
    ) {
    override fun invoke() {
        (this.receiver as AdminViewModel).exportGroups()
    }
}
