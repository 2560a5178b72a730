package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.AttentionResponse

// ── Модель состояния ──────────────────────────────────────────────────

data class AttentionState(
    val loading:      Boolean                  = true,
    val data:         AttentionResponse?        = null,
    val message:      String?                  = null,
    val error:        String?                  = null,
)
