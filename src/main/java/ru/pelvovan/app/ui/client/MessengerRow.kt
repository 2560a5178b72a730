package ru.pelvovan.app.ui.client

import androidx.compose.runtime.Composable

// One row of the messenger list, carrying what the screen needs to sort it and the content to draw.
private class MessengerRow(
    val key: String,
    val order: Int,                  // position used for ordering the rows
    val lastAt: String?,
    val unread: Int,
    val content: @Composable () -> Unit,
)
