package ru.pelvovan.app

import androidx.compose.runtime.DisposableEffectResult

/** Результат DisposableEffect, выполняющий переданное действие при уходе. */
private class OnDisposeResult(private val onDisposeEffect: () -> Unit) : DisposableEffectResult {
    /**
     * Dispose just calls the stored action, so all cleanup lives there.
     */
    override fun dispose() = onDisposeEffect()
}
