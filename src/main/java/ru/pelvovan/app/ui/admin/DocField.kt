package ru.pelvovan.app.ui.admin

import androidx.compose.ui.text.input.KeyboardType

// Одна строка анкеты
private data class DocField(
    val key: String,
    val label: String,
    val placeholder: String = "",
    val options: List<String>? = null,
    val keyboard: KeyboardType = KeyboardType.Text,
    val phone: Boolean = false,
    val date: Boolean = false,
    val showIf: ((Map<String, String>) -> Boolean)? = null,
    val fixedNote: String? = null,
)
