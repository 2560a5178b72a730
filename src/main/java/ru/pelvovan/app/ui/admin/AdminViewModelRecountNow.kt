/*
 * Approves a staff certificate with recount: a manual sick-leave preview with lessons and months
 * opens a cell editor in state, anything else submits approval directly.
 */
package ru.pelvovan.app.ui.admin

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.CertPreview
import ru.pelvovan.app.data.remote.StaffCertificate
import ru.pelvovan.app.data.remote.StaffReviewRequest
import ru.pelvovan.app.data.remote.certificatePreview

/** Предпросмотр → ячейки или прямое подтверждение с пересчётом. */
internal suspend fun AdminViewModel.recountNow(certificate: StaffCertificate) {
    var preview: CertPreview? = null
    try {
        // Предпросмотр — только для больничного с начислениями к пересчёту.
        if (certificate.recalcReceipts != null && certificate.kind == "sick_leave") {
            // A failed preview call counts as no preview, which falls through to direct approval.
            preview = runCatching { api.certificatePreview(certificate.id) }.getOrElse { null }
        }
        if (preview != null && preview.manual == true && preview.lessons > 0 && !preview.cells?.months.isNullOrEmpty()) {
            _state.update { it.copy(recountCells = RecountCells(certificate, preview)) }       // ручной → ячейки
        } else {
            submitRecount(certificate, StaffReviewRequest("approved", resolution = "makeup"), false)
        }
    } finally {
        // Runs even if submitRecount throws, so recountBusy is released on every path, including
        // the cell-editor one.
        recountBusy = false
    }
}
