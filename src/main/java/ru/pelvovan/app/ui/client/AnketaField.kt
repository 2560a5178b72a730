/*
 * One form input: key, label, placeholder and keyboard type, plain text unless given.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.ui.text.input.KeyboardType

internal data class AnketaField(
    val key: String,
    val label: String,
    val placeholder: String,
    val keyboard: KeyboardType = KeyboardType.Text,
)
