package ru.pelvovan.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.poolBlock

private fun readFlagA(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlagA(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagB(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagC(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlagC(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Hides the B dialog and also clears the view model's message, so the same message does not show
 * again the next time the dialog opens.
 */
private fun dismissFlagB(model: SettingsViewModel, state: MutableState<Boolean>) {
    writeFlagB(state, false)
    model.clearMessage()
}

// A fixed-width label followed by the field content filling the rest of the row.
@Composable
private fun FieldRow(label: String, content: @Composable ColumnScope.() -> Unit) {
    // Top alignment keeps the label level with the first line when the content spans several
    // lines.
    Row(modifier = Modifier.fillMaxWidth().poolBlock(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        Text(label,
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
            modifier = Modifier.width(96.dp))
        Column(modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content)
    }
}

/**
 * The flag is cleared before model.logout is called, so the confirmation is already hidden when
 * the logout call starts.
 */
private fun logoutAndClose(model: SettingsViewModel, onLogout: () -> Unit, state: MutableState<Boolean>) {
    writeFlagC(state, false)
    model.logout(onLogout)
}

@Composable
private fun LogoutButtons(model: SettingsViewModel, onLogout: () -> Unit, state: MutableState<Boolean>) {
    // Cancel only hides the confirmation and does not call the view model.
    PoolButton("Отмена", { writeFlagC(state, false) }, PoolButtonVariant.Secondary)
    PoolButton("Выйти", { logoutAndClose(model, onLogout, state) }, destructive = true)
}

/**
 * Same order as dismissFlagB, but for flag A.
 */
private fun dismissFlagA(model: SettingsViewModel, state: MutableState<Boolean>) {
    writeFlagA(state, false)
    model.clearMessage()
}
