/*
 * Zero-argument callback that stores the given id in documentsForState through setDocumentsFor.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState

private class AdminCertificatesShowDocuments(
    private val id: String,
    private val documentsForState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        setDocumentsFor(documentsForState, id)
    }
}
