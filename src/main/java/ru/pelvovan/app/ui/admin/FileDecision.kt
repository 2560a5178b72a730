package ru.pelvovan.app.ui.admin

// Одно решение по файлу
private class FileDecision(
    val approveLabel: String,
    val onApprove: () -> Unit,
    val extra: Pair<String, () -> Unit>?,
    val onReject: () -> Unit,
)
