/*
 * Builds one archive row for the certificate at a list index, turning its kind, sick-leave
 * resolution, validity date and reviewer into a " · "-joined subtitle, and its status into a label
 * and approved flag. The row action writes the certificate into the shared changing state, and the
 * documents slot renders ArchiveCertificateContent with the passed-in states.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.data.remote.StaffCertificate
import ru.pelvovan.app.ui.common.manualArchiveText

/**
 * Lazy-list item for an approved / rejected certificate in the archive.
 *
 * The row action opens the status change; the documents section shows
 * the attached file.
 */
class ArchiveCertificateItem(
    private val items: List<StaffCertificate>,
    private val changing: MutableState<Any?>,
    private val viewModel: AdminViewModel,
    private val fileHint: MutableState<String?>,
    private val dropping: MutableState<StaffCertificate?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val cert = items[index]
        val name = cert.athleteName ?: "Справка"
        val kindLabel = kindTitle(cert.kind)
        // Only an approved sick leave carries a resolution worth showing.
        val resolutionLabel = if (cert.kind == "sick_leave" && cert.status == "approved") {
            val recalcReceipts = cert.recalcReceipts
            when {
                // Recalc with receipts present takes its label from manualArchiveText; recalc
                // without receipts falls back to fixed text.
                cert.resolution == "recalc" && recalcReceipts != null -> manualArchiveText(recalcReceipts)
                cert.resolution == "recalc" -> "пересчитали стоимость"
                cert.resolution == "none" -> "принят — возвращать нечего"
                else -> "вернули тренировки"
            }
        } else {
            null
        }
        val validLabel = cert.validTo?.let { "действует до " + formatDate(it) }
        // Auto-approval wins over the reviewer name, and a blank or missing name gives no tag.
        val reviewedTag = if (cert.autoApproved == true) {
            "принято автоматически"
        } else {
            cert.reviewedByName?.takeIf { it.isNotBlank() }?.let { "решил $it" }
        }
        // Null parts are dropped, so a kind plus a validity date joins as two parts with one
        // separator.
        val subtitle = listOfNotNull(kindLabel, resolutionLabel, validLabel, reviewedTag).joinToString(" · ")
        val statusLabel = if (cert.status == "approved") "принята" else "не принята"
        val isApproved = cert.status == "approved"
        // Keyed on cert, the same lambda survives recompositions until the certificate changes.
        val onAction = remember(cert) { { changing.value = cert } }
        ArchiveRow(
            name,
            subtitle,
            statusLabel,
            isApproved,
            cert.reviewNote,
            onAction,
            { ArchiveCertificateContent(cert, viewModel, fileHint, dropping) },
        )
    }
}
