package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.StaffDocuments

// Состояние экрана «Документы»
data class DocumentsState(
    val athleteId: String? = null,
    val loading: Boolean = true,
    val doc: StaffDocuments? = null,
    val values: Map<String, String> = emptyMap(),
    val saving: Boolean = false,
    val viewing: ViewedFile? = null,
    val message: String? = null,
    val error: String? = null,
)
