/*
 * Holds fixed composable lambdas, each an extension on LazyItemScope, which lazy lists on the
 * client request, group picker, group list and child form screens can use as item content. Because
 * they are properties of an object, each lambda is built once and the same instance is reused at
 * every use. The items fall into four kinds: section kickers wrapped in a horizontally padded
 * Column, hint texts, fixed-height Loading boxes and 24 dp bottom spacers. None reads state, so
 * the output depends only on the text and sizes written here.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding

// Static lazy-list items shared by the client request screens.
object ComposableSingletonsClientRequestScreensKt {
    /**
     * Heading for the list of the user's own requests, inset by PoolScreenPadding like every
     * kicker here.
     */
    internal val requestsKicker: @Composable LazyItemScope.() -> Unit = {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            SectionKicker("Ваши заявки")
        }
    }

    internal val requestGroupKicker: @Composable LazyItemScope.() -> Unit = {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            SectionKicker("Группа")
        }
    }

    /**
     * Shown before group choice, telling the user to enter the birth year first because it decides
     * which groups fit.
     */
    internal val birthYearFirstHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Сначала год рождения: от него зависит, какие группы подойдут.",
            modifier = Modifier.padding(horizontal = PoolScreenPadding),
            color = Neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp
        )
    }

    /**
     * Gives the loading indicator a full-width 120 dp slot, so the list keeps a set height while
     * groups load; the other Loading items use the same box.
     */
    internal val requestGroupsLoading: @Composable LazyItemScope.() -> Unit = {
        Column(Modifier.fillMaxWidth().height(120.dp)) {
            Loading()
        }
    }

    /**
     * Empty-state text for the request flow: it asks the user to send the request anyway, since an
     * administrator will offer an option.
     */
    internal val noVacantGroupsRequestHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Групп со свободными местами сейчас нет. Отправьте заявку — администратор предложит вариант.",
            modifier = Modifier.padding(horizontal = PoolScreenPadding),
            color = Neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp
        )
    }

    /**
     * Explains that a transfer to another group can be asked for at any time from the app or the
     * personal account, subject to free places; it uses smaller 13 sp text with 6 dp vertical
     * padding.
     */
    internal val groupTransferHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Ошиблись группой или передумали? Перевод в другую группу можно попросить в любой момент: в приложении — раздел «Дети» → «Другая группа», в личном кабинете — вкладка «Профиль» → «Другая группа». Решение примет администратор, если в новой группе есть места.",
            modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 6.dp),
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 18.sp
        )
    }

    internal val groupPickerLoading: @Composable LazyItemScope.() -> Unit = {
        Column(Modifier.fillMaxWidth().height(120.dp)) {
            Loading()
        }
    }

    /**
     * Empty-state text for the picker: it points the user to the admin chat for a waiting list, in
     * Ink at 15 sp, unlike the Neutral700 hints.
     */
    internal val noVacantGroupsChatHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Групп со свободными местами сейчас нет. Напишите администратору в чат — поставит в лист ожидания.",
            modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 8.dp),
            color = Ink,
            fontSize = 15.sp,
            lineHeight = 22.sp
        )
    }

    /**
     * Trailing 24 dp gap so the last picker item does not sit flush against the screen bottom.
     */
    internal val groupPickerBottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    internal val groupListLoading: @Composable LazyItemScope.() -> Unit = {
        Column(Modifier.fillMaxWidth().height(120.dp)) {
            Loading()
        }
    }

    /**
     * Same text and style as noVacantGroupsChatHint, kept as a separate instance for the group
     * list.
     */
    internal val noVacantGroupsListHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Групп со свободными местами сейчас нет. Напишите администратору в чат — поставит в лист ожидания.",
            modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 8.dp),
            color = Ink,
            fontSize = 15.sp,
            lineHeight = 22.sp
        )
    }

    internal val groupListBottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    internal val formLoading: @Composable LazyItemScope.() -> Unit = {
        Column(Modifier.fillMaxWidth().height(120.dp)) {
            Loading()
        }
    }

    internal val childGroupKicker: @Composable LazyItemScope.() -> Unit = {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            SectionKicker("Группа")
        }
    }

    internal val childGroupsLoading: @Composable LazyItemScope.() -> Unit = {
        Column(Modifier.fillMaxWidth().height(120.dp)) {
            Loading()
        }
    }

    internal val formBottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    /**
     * Kicker and explanation in one Column, stating that the form asks for the child's full name
     * and not the parent's.
     */
    internal val childSection: @Composable LazyItemScope.() -> Unit = {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            SectionKicker("Ребёнок")
            Text(
                "ФИО ребёнка, который будет заниматься, — не ваше.",
                color = Neutral700,
                fontSize = 14.sp,
                lineHeight = 19.sp
            )
        }
    }

    /**
     * Groups in the list are split under this kicker and otherGroupsKicker, depending on whether
     * they match the birth year.
     */
    internal val matchingGroupsKicker: @Composable LazyItemScope.() -> Unit = {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            SectionKicker("Подходят по году рождения")
        }
    }

    internal val otherGroupsKicker: @Composable LazyItemScope.() -> Unit = {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            SectionKicker("Другие группы")
        }
    }
}
