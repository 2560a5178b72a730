/*
 * Shows a read-only, scrollable list of guides whose data comes from GuidesViewModel, built once
 * from the pool's api and observed as one state object. The header item always comes first. The
 * body shows a blank item, an error with retry, or one block per guide, depending on the loading,
 * error and items fields. Taps on a block go back into the view model as either toggle or play.
 * Transient messages show in a toast laid over the list.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.ui.admin.sections.newsBoldText
import ru.pelvovan.app.ui.admin.sections.newsParagraphs

/** Инструкции по работе с системой. Тап по пункту раскрывает текст; если есть видео — кнопка,
 *  тап по ней запускает видео. Пункт только с видео запускает видео сразу по тапу. Здесь только просмотр. */
const val GUIDES_TITLE = "Инструкции"

@Composable
fun GuidesScreen(onBack: () -> Unit) {
    val pool = LocalPool.current
    // viewModel returns the instance already held by the current ViewModelStoreOwner, so the
    // factory, and with it pool.api, is used only the first time.
    val vm: GuidesViewModel = viewModel(factory = viewModelFactory { initializer { GuidesViewModel(pool.api) } })
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED.
    val s by vm.state.collectAsStateWithLifecycle()
    PoolBackHandler(onBack = onBack)

    Box(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item {
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    ScreenHeader(GUIDES_TITLE, "как работать с системой", onBack = onBack)
                }
            }
            when {
                // Loading is checked before error, so an empty list that is loading and has an
                // error shows a blank item. Once items exist, a reload or an error leaves the list
                // on screen.
                s.loading && s.items.isEmpty() -> item { }
                s.error != null && s.items.isEmpty() -> item {
                    // Retry calls vm.load again. The elvis gives a fallback text if error reads as
                    // null here.
                    ErrorState(title = "Инструкции не загрузились", text = s.error ?: "Попробуйте ещё раз.", onRetry = vm::load)
                }
                // A finished load with no guides shows nothing, with no empty-state text. Guides
                // in the next branch are keyed by id, and LazyColumn rejects duplicate keys.
                s.items.isEmpty() -> item { }
                else -> items(items = s.items, key = { it.id }) { g ->
                    val hasVideo = g.video != null
                    // isBlank counts whitespace as empty, so a guide with a video and body "  " is
                    // treated as video-only.
                    val onlyVideo = hasVideo && g.body.isBlank()
                    // s.open holds a single id, so at most one guide is expanded at a time. A
                    // video-only guide never expands, even when open equals its id.
                    val expanded = s.open == g.id && !onlyVideo
                    Column(
                        modifier = Modifier.fillMaxWidth().poolBlock().clickable {
                            if (onlyVideo) vm.play(g) else vm.toggle(g.id)
                        },
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                g.title, modifier = Modifier.weight(1f),
                                fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Ink, lineHeight = 21.sp,
                            )
                            if (hasVideo) {
                                Spacer(Modifier.width(8.dp))
                                Tag(
                                    if (onlyVideo && s.videoFor == g.id) "загружаем…" else "видео",
                                    RowStatus.Ok,
                                )
                            }
                        }
                        if (expanded) {
                            if (hasVideo) {
                                Spacer(Modifier.height(8.dp))
                                // Any video that is loading disables every button, because enabled
                                // checks videoFor for null and not this guide's id.
                                PoolButton(
                                    text = if (s.videoFor == g.id) "Загружаем видео…" else "Смотреть видео",
                                    onClick = { vm.play(g) },
                                    enabled = s.videoFor == null,
                                    variant = PoolButtonVariant.Secondary,
                                )
                            }
                            // An 8 dp spacer comes before each paragraph, including the first.
                            newsParagraphs(g.body).forEach { p ->
                                Spacer(Modifier.height(8.dp))
                                Text(newsBoldText(p), fontSize = 14.5.sp, color = Ink, lineHeight = 20.sp)
                            }
                        }
                    }
                }
            }
            item { }
        }
        // The toast sits in the Box outside the LazyColumn, so it does not scroll. Dismissing it
        // calls clearMessage.
        PoolToastHost(s.message, onDismiss = vm::clearMessage)
    }
}
