/*
 * A no-argument callback that passes its captured id and nullable string state to setDocumentsFor.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState

internal class DocumentsForAction(private val id: String, private val state: MutableState<String?>) : Function0<Unit> {
    override fun invoke() {
        setDocumentsFor(state, id)
    }
}
