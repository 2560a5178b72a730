package ru.pelvovan.app.core.design

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.decodeImage
import ru.pelvovan.app.openFile

/** Лейбл кнопки «Закрыть». */
private val closeLabel: @Composable RowScope.() -> Unit = { Text("Закрыть") }

/** Лейбл кнопки «Открыть». */
private val openLabel: @Composable RowScope.() -> Unit = { Text("Открыть") }

/**
 * Просмотр вложения в модальном окне.
 * [saving] — идёт сохранение файла; на это время кнопку сохранения не нажать повторно.
 */
@Composable
fun FileViewer(file: ViewedFile, onClose: () -> Unit, onSave: (() -> Unit)? = null, saving: Boolean = false) {
    // Decoded only when the bytes change. Null bytes give a null bitmap, and a null result from
    // decodeImage makes the file fall through to the document branch.
    val bmp = remember(file.bytes) { file.bytes?.let { decodeImage(it) } }
    // Keyed on file.id, so showing a different file clears the failed-open message instead of
    // carrying it over.
    var openFailed by remember(file.id) { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(file.title) },
        text = {
            PoolBackHandler(onBack = onClose)
            Column {
                when {
                    // Checked first, so the spinner shows while loading even if bytes are already
                    // present.
                    file.loading -> Loading()
                    // Скан или фото — показываем на экране, с возможностью поворота.
                    bmp != null -> RotatableImage(bmp, contentDescription = "Приложенный файл", key = file.id)
                    // Не картинка (к примеру PDF) — кнопка «открыть» передаёт её во внешнее приложение. Если
                    // открыть нечем (на телефоне нет программы для таких файлов), так и говорим.
                    file.bytes != null -> {
                        Text(
                            "Это документ, а не фотография — он откроется просмотрщиком телефона.",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(Modifier.height(10.dp))
                        TextButton(
                            onClick = { openFailed = !openFile(file.bytes, file.title, file.mime) },
                            content = { Text("Открыть") },
                        )
                        if (openFailed) {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                "Открыть не удалось: на телефоне нет программы для таких файлов. " +
                                    "Поставьте любой просмотрщик PDF.",
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                    // Содержимого файла нет — сообщаем об этом вместо пустого диалога.
                    else -> Text("Файл не открылся", style = MaterialTheme.typography.bodyMedium)
                }
            }
        },
        confirmButton = { TextButton(onClose) { Text("Закрыть") } },
        // Сохранение — только когда содержимое файла есть и передан обработчик сохранения.
        dismissButton = if (onSave != null && file.bytes != null) {
            { TextButton(onSave, enabled = !saving) { Text(if (saving) "Сохраняю…" else "Сохранить") } }
        } else {
            // Null removes the save button entirely rather than showing a disabled one.
            null
        },
    )
}
