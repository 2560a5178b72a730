/*
 * Lets the user supply one file, either by camera capture or through the file picker, and shows it
 * once chosen. With no file it draws a large tappable camera tile with a full-width picker button
 * below; with a file it shows a row with the file's name and two compact buttons to replace it.
 * Both launchers are set up before the branch, so the same pair serves both states, and `busy`
 * disables every tap target. The caller holds the selection: the view switches only when it passes
 * the picked file back as `file`.
 */
package ru.pelvovan.app.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.rememberCameraCapture
import ru.pelvovan.app.rememberFilePicker
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_camera
import ru.pelvovan.app.resources.ic_file_text

/**
 * Контрол выбора файла: до выбора — сфотографировать или выбрать файл
 * с диска; после выбора — имя файла + «Переснять» (камера) и
 * «Другой файл» (диалог).
 */
@Composable
fun FilePickBlock(
    file: PickedFile?,
    busy: Boolean,
    onPicked: (PickedFile) -> Unit,
    shootLabel: String = "Сфотографировать",
    pickLabel: String = "Выбрать файл",
) {
    // Отменённый выбор (null) игнорируется.
    val pickFile = rememberFilePicker { picked -> if (picked != null) onPicked(picked) }
    // Camera results go through the same null filter as the picker, so both paths reach the caller
    // only through onPicked.
    val shoot = rememberCameraCapture { picked -> if (picked != null) onPicked(picked) }
    // The layout depends only on the `file` argument; nothing is stored here, so if the caller
    // ignores onPicked the empty tile stays.
    if (file == null) {
        // Файла ещё нет — пользователь сам инициирует съёмку камерой.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 96.dp)
                .clip(RoundedCornerShape(PoolCornerSmall))
                .background(Neutral100)
                .clickable(enabled = !busy, onClick = shoot),
            contentAlignment = Alignment.Center,
        ) {
            // The Box has only a minimum height of 96dp, so the tile grows if a long label wraps.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The content description is null because the label text below carries the
                // meaning.
                Icon(
                    painterResource(Res.drawable.ic_camera),
                    null,
                    Modifier.size(28.dp),
                    tint = Cyan700,
                )
                Spacer(Modifier.height(6.dp))
                Text(shootLabel, color = Ink, fontSize = 14.sp, lineHeight = 19.sp)
            }
        }
        Spacer(Modifier.height(6.dp))
        // fullWidth matches the button to the tile above, and it is disabled under the same `busy`
        // flag.
        PoolButton(pickLabel, pickFile, PoolButtonVariant.Ghost, fullWidth = true, enabled = !busy)
    } else {
        // Файл есть — показываем иконку файла и его имя.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(PoolCornerSmall))
                .background(Neutral100)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painterResource(Res.drawable.ic_file_text),
                null,
                Modifier.size(28.dp),
                tint = Cyan700,
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the name only the width left over, so a long name wraps instead of
            // pushing the two buttons out of the row.
            Text(
                file.name,
                modifier = Modifier.weight(1f),
                color = Ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
            // These labels are fixed, so shootLabel and pickLabel affect only the empty state.
            PoolButton("Переснять", shoot, PoolButtonVariant.Ghost, fullWidth = false, enabled = !busy)
            PoolButton("Другой файл", pickFile, PoolButtonVariant.Ghost, fullWidth = false, enabled = !busy)
        }
    }
}
