/*
 * Shows a pool's announcements, loaded by a view model, and lets the admin open any of them in a
 * local preview. PoolAnnouncementsPage collects vm.state and starts loading once. When state.open
 * is set, the whole screen is replaced by AnnouncementPreview with state.image, and closing it
 * calls vm.close. Each list item gets a status line built from stateWord, whenText, the notified
 * count and effect words. The preview draws SiteNoticeCard over placeholder tiles and plays
 * CelebrationOverlay, which a key change can restart.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.ui.common.CelebrationOverlay
import ru.pelvovan.app.ui.common.SiteNoticeCard

/** Короткие слова эффектов для строки состояния в списке. */
private val EFFECT_WORD = mapOf(
    "fireworks" to "салют", "stars" to "звёзды", "snow" to "снег", "confetti" to "конфетти",
    "hearts" to "сердечки", "balloons" to "шарики", "bubbles" to "пузыри", "leaves" to "листопад",
    "petals" to "лепестки", "flowers" to "цветы",
)

/**
 * «Объявления на сайте»: список объявлений бассейна. Загрузка в [PoolAnnouncementsViewModel],
 * просмотр «как в приложении» — [AnnouncementPreview].
 */
@Composable
fun PoolAnnouncementsPage(onBack: () -> Unit) {
    val pool = LocalPool.current
    // The factory lambda runs only when no view model exists yet for this owner, so later
    // recompositions reuse the same instance and its state.
    val vm: PoolAnnouncementsViewModel = viewModel {
        PoolAnnouncementsViewModel(pool.api)
    }
    val state by vm.state.collectAsStateWithLifecycle()

    // Загружаем список при входе на экран.
    LaunchedEffect(Unit) { vm.load() }

    // Просмотр одного объявления подменяет весь экран.
    state.open?.let { open ->
        AnnouncementPreview(a = open, bitmap = state.image, onBack = vm::close)
        // Returning here skips this screen's PoolBackHandler, so while a preview is open only the
        // preview's handler is active and back calls vm.close instead of onBack.
        return
    }

    PoolBackHandler(onBack = onBack)

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = PoolScreenPadding),
    ) {
        ScreenHeader(
            "Объявления на сайте",
            "и поздравления с праздниками",
            onBack = onBack,
        )
        Text(
            "Пишут и публикуют их в кабинете на сайте: «Настройки бассейна» → «Объявления на сайте». " +
                "Здесь — как объявление выглядит в приложении, с картинкой и эффектом: " +
                "видите только вы, никому ничего не уходит.",
            color = Neutral700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
            modifier = Modifier.padding(bottom = 10.dp),
        )

        // Loading and error states appear only while there are no items. A reload or failure after
        // a successful load keeps the old list on screen. EmptyState appears only when not loading
        // and no error is set.
        when {
            state.loading && state.items.isEmpty() -> Loading()
            state.error != null && state.items.isEmpty() ->
                ErrorState("Объявления не загрузились", state.error, vm::load)
            state.items.isEmpty() -> EmptyState(
                title = "Объявлений пока нет",
                text = "Добавьте первое в кабинете на сайте.",
            )
            else -> state.items.forEach { announcement ->
                Column(Modifier.fillMaxWidth().padding(bottom = 10.dp).poolBlock()) {
                    // Заголовок; при пустом — первая строка текста.
                    Text(
                        announcement.title.ifBlank {
                            // For a blank title and text "Закрыто\nдо понедельника", this shows
                            // "Закрыто". An empty text gives an empty heading.
                            announcement.text.lineSequence().firstOrNull() ?: ""
                        },
                        fontSize = 15.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 20.sp,
                        maxLines = 2,
                    )
                    // Blank parts are dropped before joining with " · ". For example, state "live"
                    // on the site, 12 notified, no effects list and effect "snow" gives "на сайте
                    // · разослано: 12 чел. · эффект: снег", plus the period from whenText if one
                    // is set. If effects is empty, the single effect is used instead. Unknown
                    // effect keys are skipped, and the whole effect part is left out when none are
                    // known.
                    Text(
                        listOf(
                            stateWord(announcement),
                            whenText(announcement),
                            announcement.notifiedCount?.let { "разослано: $it чел." }.orEmpty(),
                            announcement.effects.ifEmpty { listOf(announcement.effect) }
                                .mapNotNull { EFFECT_WORD[it] }
                                .takeIf { it.isNotEmpty() }
                                ?.let { "эффект: " + it.joinToString(" + ") }
                                .orEmpty(),
                        ).filterNot(String::isBlank).joinToString(" · "),
                        color = Neutral700,
                        fontSize = 13.sp,
                        lineHeight = 17.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Disabled without a preview, because AnnouncementPreview draws nothing but
                    // its back handler when preview is null.
                    PoolButton(
                        "Посмотреть как в приложении",
                        onClick = { vm.open(announcement) },
                        variant = PoolButtonVariant.Ghost,
                        enabled = announcement.preview != null,
                    )
                }
            }
        }

        // Extra empty space at the end of the scrolled column.
        Spacer(Modifier.height(96.dp))
    }
}

/**
 * Просмотр объявления так, как его покажет приложение: карточка, заглушки плиток «Главного»
 * и эффект, который можно проиграть ещё раз.
 */
@Composable
private fun AnnouncementPreview(a: AdminAnnouncement, bitmap: ImageBitmap?, onBack: () -> Unit) {
    // Registered before the null check, so back still closes the preview even when there is
    // nothing to draw.
    PoolBackHandler(onBack = onBack)
    val preview = a.preview ?: return

    // key(replay) пересоздаёт оверлей, и эффект [CelebrationOverlay] проигрывается заново.
    var replay by remember { mutableIntStateOf(1) }
    // Starts true only when there are effects, so the effect plays automatically on opening.
    // CelebrationOverlay's onDone sets it back to false to remove the layer.
    var fxLayer by remember { mutableStateOf(preview.effectList.isNotEmpty()) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = PoolScreenPadding),
    ) {
        ScreenHeader(
            "Как в приложении",
            "видите только вы",
            onBack = onBack,
        )
        // The note depends on onSite. A live announcement that is not on the site is only sent as
        // a notification.
        Text(
            if (a.onSite)
                "Так объявление встанет над плитками «Главного» у всех ролей."
            else
                "Это объявление — только рассылка: над плитками его не будет, а текст придёт уведомлением.",
            color = Neutral700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
            modifier = Modifier.padding(bottom = 10.dp),
        )

        // onClose is null because this card is a preview and not the dismissible notice.
        SiteNoticeCard(n = preview, image = bitmap, onClose = null)

        // Заглушки плиток «Главного» под объявлением.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Two rows of three equal-weight boxes give six placeholder tiles under the card.
            repeat(2) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    repeat(3) {
                        Box(
                            Modifier
                                .weight(1f)
                                .height(72.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color(0xFFEEF3F2)),
                        )
                    }
                }
            }
        }

        // The replay button appears only when there are effects. Pressing it while an overlay is
        // still playing bumps the key and restarts that overlay.
        if (preview.effectList.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            PoolButton(
                "Эффект ещё раз",
                onClick = { replay++; fxLayer = true },
                variant = PoolButtonVariant.Ghost,
            )
        }

        Spacer(Modifier.height(96.dp))
    }

    // Эффект поверх экрана; по окончании слой скрывается.
    if (fxLayer) {
        // The layer is drawn after the Column, so it covers the scrolled content.
        key(replay) {
            CelebrationOverlay(
                kinds = preview.effectList,
                durationMs = preview.effectSeconds.toLong() * 1000,
                onDone = { fxLayer = false },
            )
        }
    }
}

/** Слово состояния объявления для строки под заголовком. */
private fun stateWord(a: AdminAnnouncement): String = when (a.state) {
    "expired" -> "срок вышел"
    "scheduled" -> "ждёт своего часа"
    "live" -> if (a.onSite) "на сайте" else "вышло, только рассылка"
    "draft" -> "черновик"
    else -> ""
}

/** Период показа: «с даты [время] по дату», пустые части пропускаются. */
private fun whenText(a: AdminAnnouncement): String {
    // The time is added only after a start date. With a start date, a time of 18:00 and an end
    // date, this reads "с <date> 18:00 по <date>". With only an end date it reads "по <date>".
    // With neither, the result is an empty string, which the list filters out.
    val from = a.showFrom?.let { "с ${formatDate(it)}${a.showTime?.let { t -> " $t" } ?: ""}" }
    val till = a.showTo?.let { "по ${formatDate(it)}" }
    return listOfNotNull(from, till).joinToString(" ")
}
