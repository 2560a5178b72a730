/*
 * Shows a sick certificate's date range inline and lets the user correct and save it without a
 * dialog. All editor state is local Compose state keyed on the certificate id, so switching
 * certificates resets it, and the draft dates also reset when the incoming from or to change.
 * Saving validates both drafts, calls setSickDates on the pool's api in a coroutine tied to the
 * composition, then either closes the editor and passes the dates to onSaved or shows the failure
 * inline.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.setSickDates
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.ui.common.sickPeriod

/**
 * Used both for the missing end-date notice and for validation or save errors.
 */
private val Warn = Color(0xFFB3261E)

// Строка статуса больничного с возможностью поправить даты — инлайн, без алерта.
@Composable
fun SickDatesEditor(
    certId: String,
    from: String?,
    to: String?,
    // передаём актуальные даты наружу
    onSaved: (String?, String?) -> Unit,
) {
    val pool = LocalPool.current
    val scope = rememberCoroutineScope()

    var editing by remember(certId) { mutableStateOf(false) }
    // Drafts keep only the first ten characters of the incoming value, and a null becomes an empty
    // string, which the save check later rejects.
    var newFrom by remember(certId, from) { mutableStateOf(from?.take(10).orEmpty()) }
    var newTo by remember(certId, to) { mutableStateOf(to?.take(10).orEmpty()) }
    var saving by remember(certId) { mutableStateOf(false) }
    var error by remember(certId) { mutableStateOf<String?>(null) }

    Column {
        // A missing or blank end date replaces the period line with a warning, because the
        // certificate then counts as a single day.
        if (to.isNullOrBlank()) {
            Text(
                "По какое — не указано: справка считается одним днём. Поправьте даты по справке.",
                fontSize = 13.5.sp, color = Warn,
                lineHeight = 18.sp,
            )
        } else {
            Text(
                "Период: ${sickPeriod(from, to)}",
                fontSize = 13.5.sp, color = Neutral700, lineHeight = 18.sp,
            )
        }
        Spacer(Modifier.height(6.dp))

        // Opening the editor clears any old error but keeps the drafts, so values typed before a
        // cancel reappear unless from or to changed in between.
        if (!editing) {
            PoolButton(
                "Изменить даты",
                onClick = { editing = true; error = null },
                variant = PoolButtonVariant.Secondary,
            )
        } else {
            // Fields are disabled while saving because the coroutine reads newFrom and newTo again
            // after the request finishes, when it calls onSaved.
            DateField(
                value = newFrom, onChange = { newFrom = it }, label = "Болел с",
                enabled = !saving,
            )
            Spacer(Modifier.height(8.dp))
            DateField(
                value = newTo, onChange = { newTo = it }, label = "По какое",
                enabled = !saving,
            )
            error?.let {
                Spacer(Modifier.height(6.dp))
                Text(it, fontSize = 13.5.sp, color = Warn, lineHeight = 18.sp)
            }
            Spacer(Modifier.height(8.dp))
            Row {
                PoolButton(
                    "Отмена",
                    onClick = { editing = false; error = null },
                    variant = PoolButtonVariant.Secondary,
                    enabled = !saving,
                )
                Spacer(Modifier.width(8.dp))
                PoolButton(
                    if (saving) "Сохраняю…" else "Сохранить",
                    onClick = {
                        error = when {
                            // Both checks run before any request, and the first matching message
                            // wins.
                            newFrom.isBlank() || newTo.isBlank() ->
                                "Укажите оба числа — с какого и по какое"
                            // This compares strings character by character, which matches date
                            // order only when both share a zero-padded year-first layout; for
                            // example, 2024-03-09 is less than 2024-03-10.
                            newTo < newFrom ->
                                "«По какое» раньше, чем «Болел с»"
                            else -> null
                        }
                        if (error == null) {
                            // Setting this before launching disables every button, so a second tap
                            // cannot start a parallel request.
                            saving = true
                            scope.launch {
                                runCatching {
                                    pool.api.setSickDates(certId, newFrom, newTo)
                                }
                                    .onSuccess {
                                        editing = false
                                        // The caller receives the drafts that were sent, not
                                        // values read back from the server.
                                        onSaved(newFrom, newTo)
                                    }
                                    .onFailure {
                                        // A blank message from the failure falls back to a generic
                                        // text.
                                        error = it.userMessage().ifBlank { "Не удалось сохранить даты" }
                                    }
                                // Runs after either outcome to re-enable the controls.
                                saving = false
                            }
                        }
                    },
                    enabled = !saving,
                )
            }
        }
    }
}
