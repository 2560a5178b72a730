/*
 * Builds the three media composables used on the coach screens: a dialog that gathers picked
 * photos or videos and a caption for one MediaTarget, a status block for an upload job and posts
 * already sent, and a confirmation dialog for revoking a post. The send dialog keeps its picks,
 * error and caption in local state keyed on send.target, so opening it for another target starts
 * empty. Uploading is handed to CoachViewModel.sendPost with the picked files and caption.
 * MediaLines only reports state; retry and revoke go back to the caller through its two callbacks.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolCornerSmall
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.data.remote.MEDIA_MAX_FILES
import ru.pelvovan.app.data.remote.MEDIA_SIZE_NOTE
import ru.pelvovan.app.data.remote.MEDIA_TOO_MANY
import ru.pelvovan.app.data.remote.MediaPost
import ru.pelvovan.app.data.remote.mediaSizeText
import ru.pelvovan.app.rememberFilePicker

/**
 * Отправка фото и видео группе или родителю одного ребёнка: кто увидит, предупреждения о
 * согласии на съёмку, выбранные файлы и подпись.
 */
@Composable
fun MediaSendDialog(send: MediaSendState, viewModel: CoachViewModel) {
    // All three local states are remembered with send.target as the key, so switching the dialog
    // to another group or child discards earlier picks, errors and caption instead of carrying
    // them over.
    val picks = remember(send.target) { mutableStateOf<List<MediaPick>>(emptyList()) }
    val error = remember(send.target) { mutableStateOf<String?>(null) }
    val text = remember(send.target) { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // A null result means the picker was closed without a file and changes nothing. At
    // MEDIA_MAX_FILES picks the file is refused with MEDIA_TOO_MANY. Otherwise addMediaPick runs
    // in a coroutine and is given the error and picks states to update, so the limit check uses
    // the list as it stands when the callback fires.
    val pick = rememberFilePicker { picked ->
        if (picked == null) return@rememberFilePicker
        if (picks.value.size >= MEDIA_MAX_FILES) error.value = MEDIA_TOO_MANY
        else scope.launch { addMediaPick(picked, error, picks) }
    }
    val target = send.target
    // Arguments in order are the title, the dismiss action, the button row and the body; the title
    // depends only on target.personal.
    PoolDialog(
        if (target.personal) "Фото и видео родителю" else "Фото и видео группе",
        viewModel::closeMediaSend,
        {
            PoolButton("Отмена", viewModel::closeMediaSend, PoolButtonVariant.Secondary)
            // Sending needs at least one pick and passes only each pick's file plus the caption;
            // maxLines = 2 lets a long label from mediaSendLabel wrap.
            PoolButton(
                mediaSendLabel(send),
                { viewModel.sendPost(target, picks.value.map { it.file }, text.value) },
                enabled = picks.value.isNotEmpty(),
                maxLines = 2,
            )
        },
    ) {
        // A blank group name is dropped by takeIf, and a null athleteName or whenText is dropped
        // by listOfNotNull. For a group target with no child name this yields two parts, group and
        // time, joined by " · ".
        Text(
            listOfNotNull(target.groupName.takeIf { it.isNotBlank() }, target.athleteName, target.whenText).joinToString(" · "),
            color = Ink, fontSize = 15.sp, lineHeight = 20.sp,
        )
        Text(mediaWhoSees(target), color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
        // Предупреждения о согласии на съёмку — как их прислал сервер.
        listOfNotNull(send.refusedWarning, send.unaskedWarning).forEach {
            Text(it, Modifier.padding(top = 6.dp), color = Magenta700, fontSize = 13.5.sp, lineHeight = 18.sp)
        }
        // This fixed warning is separate from the server warnings above and appears whenever
        // consentFailed is set, even alongside them.
        if (send.consentFailed) {
            Text(
                "Не удалось проверить согласия на съёмку — перед отправкой убедитесь, что на фото нет детей без согласия.",
                Modifier.padding(top = 6.dp), color = Magenta700, fontSize = 13.5.sp, lineHeight = 18.sp,
            )
        }
        Spacer(Modifier.height(10.dp))
        // One row per pick. The thumbnail and its spacer appear only when a thumb exists, and the
        // size comes from the file's byte count through mediaSizeText.
        picks.value.forEach { p ->
            Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                val thumb = p.thumb
                if (thumb != null) {
                    Image(thumb, null, Modifier.size(44.dp).clip(RoundedCornerShape(PoolCornerSmall)), contentScale = ContentScale.Crop)
                    Spacer(Modifier.width(8.dp))
                }
                Text(
                    "${if (p.video) "видео" else "фото"} · ${mediaSizeText(p.file.bytes.size.toLong())}",
                    Modifier.weight(1f), color = Ink, fontSize = 14.sp, lineHeight = 19.sp,
                )
                // `picks.value - p` removes the first element equal to p and publishes a new list,
                // which triggers recomposition.
                PoolButton("Убрать", { picks.value = picks.value - p }, PoolButtonVariant.Ghost, compact = true)
            }
        }
        // The button is disabled at the limit. The picker callback repeats the check because the
        // picker may return after the list is already full.
        PoolButton(
            "Добавить фото или видео", pick, PoolButtonVariant.Secondary,
            enabled = picks.value.size < MEDIA_MAX_FILES, compact = true,
        )
        Text(MEDIA_SIZE_NOTE, Modifier.padding(top = 4.dp), color = Neutral700, fontSize = 12.5.sp, lineHeight = 16.sp)
        error.value?.let { Text(it, Modifier.padding(top = 4.dp), color = Magenta700, fontSize = 13.5.sp, lineHeight = 18.sp) }
        Spacer(Modifier.height(8.dp))
        // Each edit is cut to 1000 characters, so pasted text longer than that keeps only its
        // first 1000.
        PoolField(
            text.value, { text.value = it.take(1000) }, label = "Подпись — необязательно",
            singleLine = false, minLines = 2,
        )
    }
}

/**
 * Состояние отправки фото ([job]) и уже отправленное ([sent]) с кнопкой «Отозвать».
 */
@Composable
internal fun MediaLines(job: MediaJob?, sent: List<MediaPost>, onRetry: () -> Unit, onRevoke: (MediaPost) -> Unit) {
    // With no job and no sent posts, nothing is emitted, not even the padded Column.
    if (job == null && sent.isEmpty()) return
    Column(Modifier.padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A null job gives a null state and renders nothing here, though sent posts below still
        // show. While sending, the count is items with a non-null id over all items: three items,
        // two of them with ids, read "Отправляем: 2 из 3…".
        when (job?.state) {
            MediaJobState.Sending -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(16.dp), color = Cyan700, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text(
                    "Отправляем: ${job.items.count { it.id != null }} из ${job.items.size}…",
                    color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
                )
            }
            // The error text is appended after a colon only when job.error is present; retry goes
            // to the caller's onRetry.
            MediaJobState.Failed -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Не отправилось" + (job.error?.let { ": $it" } ?: ""),
                    Modifier.weight(1f), color = Magenta700, fontSize = 13.5.sp, lineHeight = 18.sp,
                )
                PoolButton("Повторить", onRetry, PoolButtonVariant.Secondary, compact = true)
            }
            null -> Unit
        }
        // Each sent post gets its own line. The creation date and the "visible until" date are
        // added only when present, so a post with neither shows just what was sent.
        sent.forEach { post ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    listOfNotNull(
                        "Отправлено: ${mediaWhat(post.files)}",
                        post.createdAt?.let { formatDate(it) },
                        post.visibleUntil?.let { "видно до ${formatDate(it)}" },
                    ).joinToString(" · "),
                    Modifier.weight(1f), color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp,
                )
                PoolButton("Отозвать", { onRevoke(post) }, PoolButtonVariant.Ghost, compact = true)
            }
        }
    }
}

/** Подтверждение отзыва показа. */
@Composable
fun MediaRevokeDialog(post: MediaPost, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // The title names the files through mediaWhat; confirming is marked destructive, and both
    // buttons leave closing to the caller's callbacks.
    PoolDialog(
        "Отозвать ${mediaWhat(post.files)}?",
        onDismiss,
        {
            PoolButton("Отмена", onDismiss, PoolButtonVariant.Secondary)
            PoolButton("Отозвать", onConfirm, destructive = true)
        },
    ) {
        Text(
            "Родители больше не увидят этот показ. Отправить заново можно будет только новым сообщением.",
            color = Ink, fontSize = 14.sp, lineHeight = 19.sp,
        )
    }
}
