package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.containsFolded
import ru.pelvovan.app.core.design.Neutral200
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.phoneOrContains
import ru.pelvovan.app.core.design.PoolCornerSmall
import ru.pelvovan.app.data.remote.ClientRow
import ru.pelvovan.app.data.remote.parentPhones

@Composable
private fun CoverPreview(cover: EventCover?) {
    val bmp = cover?.bitmap
    // The fixed 16:9 box keeps the layout the same size whether the image or the text is shown.
    Box(
        Modifier.fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(PoolCornerSmall))
            .background(Neutral200),
        contentAlignment = Alignment.Center,
    ) {
        if (bmp != null) {
            Image(
                bitmap = bmp,
                contentDescription = "Картинка мероприятия",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // With no bitmap yet, an upload in progress or a known cover id shows the loading
            // text; only a cover with neither reads as having no picture.
            Text(
                if (cover?.uploading == true || cover?.id != null) "Загружаем…" else "без картинки",
                color = Neutral700,
                fontSize = 13.sp,
            )
        }
    }
}

@Composable
private fun AddToEventDialog(
    title: String,
    price: String,
    cash: Boolean,
    phone: Boolean = false,
    coach: Boolean = false,
    clients: List<ClientRow>,
    already: Set<String>,
    onPick: (String) -> Unit,
    onClose: () -> Unit,
) {
    // The query is kept across recompositions but starts empty each time the dialog enters
    // composition.
    var q by remember { mutableStateOf("") }
    // Athletes not yet added, matched by name or parent phone; at most 30 shown.
    val pairs = buildList {
        // Each athlete is paired with its client row so the phone match below can use that
        // client's parent phones; a null athlete list adds nothing.
        clients.forEach { row -> row.athletes.orEmpty().forEach { a -> add(row to a) } }
    }.filter { it.second.id !in already }
        .filter {
            // A blank query matches every athlete not yet added, so the first 30 are shown
            // unfiltered.
            q.isBlank() ||
                containsFolded(
                    it.second.name,
                    q,
                ) ||
                phoneOrContains(q, *parentPhones(it.first))
        }
        .take(30)
    PoolDialog(
        title = "Кого записать",
        onDismiss = onClose,
        footer = { PoolButton("Закрыть", onClose, PoolButtonVariant.Secondary) },
    ) {
        OutlinedTextField(
            value = q,
            onValueChange = { q = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        pairs.forEach { (_, athlete) ->
            Text(
                athlete.name,
                modifier = Modifier.fillMaxWidth().clickable { onPick(athlete.id) },
            )
        }
    }
}
