package ru.pelvovan.app.core.design

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

/** Android: системный back через androidx BackHandler. */
@Composable
fun PoolBackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    // While enabled is false, system back passes to the next handler.
    BackHandler(enabled = enabled, onBack = onBack)
}
