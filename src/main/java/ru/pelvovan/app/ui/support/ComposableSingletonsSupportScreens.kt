/*
 * Holds ready-made composable lambdas for the support screens as fixed values: list-item bodies
 * for loading, empty and spacing rows, an attachment icon, and a dialog paragraph. None of the
 * lambdas takes parameters or captures outside state, so one stored instance can serve every use.
 */
package ru.pelvovan.app.ui.support

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_paperclip
import ru.pelvovan.app.ui.client.DialogText

/**
 * Because this is an object, its properties are created once, and every reference returns the same
 * lambda instance.
 */
internal object ComposableSingletonsSupportScreens {
    /**
     * loadingPlaceholderItem and loadingItem have identical bodies, and each draws Loading inside
     * a lazy list item.
     */
    internal val loadingPlaceholderItem:
            @Composable
            (LazyItemScope.() -> Unit) =
        {
            Loading()
        }

    internal val loadingItem:
            @Composable
            (LazyItemScope.() -> Unit) =
        {
            Loading()
        }

    /**
     * Shows EmptyState with a Russian title and a line explaining who will appear in the list once
     * questions arrive.
     */
    internal val emptyStateItem:
            @Composable
            (LazyItemScope.() -> Unit) =
        {
            EmptyState(
                "Вопросов не было",
                "Здесь появятся семьи и сотрудники, написавшие в техподдержку из приложения или кабинета, и гости — с главной страницы сайта.",
            )
        }

    /**
     * Adds 24 dp of vertical space as a list item of its own; spacerItem4 below does the same with
     * 4 dp.
     */
    internal val spacerItem24:
            @Composable
            (LazyItemScope.() -> Unit) =
        {
            Spacer(Modifier.height(24.dp))
        }

    internal val spacerItem4:
            @Composable
            (LazyItemScope.() -> Unit) =
        {
            Spacer(Modifier.height(4.dp))
        }

    /**
     * Draws the paperclip icon at 22 dp, tinted Ink, and the Russian string is its content
     * description for accessibility.
     */
    internal val attachPhotoIcon:
            @Composable
            () -> Unit =
        {
            Icon(
                painterResource(Res.drawable.ic_paperclip),
                "Приложить фото",
                Modifier.size(22.dp),
                tint = Ink,
            )
        }

    /**
     * The ColumnScope receiver means it can only be invoked inside a Column-scoped layout, and it
     * renders its text in Neutral700.
     */
    internal val forwardToChatDialogText:
            @Composable
            ColumnScope.() -> Unit =
        {
            DialogText(
                "Вопрос уйдёт в переписку семьи с бассейном («Чаты» → «Клиенты»), клиенту ответим, что передали администратору, обращение станет «Отработано».",
                Neutral700,
            )
        }
}
