package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.CertPreview
import ru.pelvovan.app.data.remote.StaffCertificate

/** Пара ячеек пересчёта: справка и её предпросмотр. */
internal data class RecountCells(val cert: StaffCertificate, val preview: CertPreview)
