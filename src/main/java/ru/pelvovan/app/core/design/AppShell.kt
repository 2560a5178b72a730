package ru.pelvovan.app.core.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * Аватар-слот шапки экрана.
 * null — провайдера нет: шапка без аватара.
 */
val LocalScreenHeaderAvatar: ProvidableCompositionLocal<(@Composable () -> Unit)?> =
    compositionLocalOf<(@Composable () -> Unit)?> { null }
