/*
 * Holds ready-made composable lambdas that each render one app section or widget, so navigation
 * code can pick a section by value instead of calling its screen directly. Most section values
 * take an onBack callback and pass it unchanged to their screen. The four notification sections
 * all show the same NotificationsFeedScreen. The two owner sections read LocalPool.current while
 * composing and build their view model from its api. maxBotHomeBar takes no arguments.
 * passwordNoticeText is a ColumnScope extension, so it can only be called inside a Column.
 */
package ru.pelvovan.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.ui.accountant.AccountantOfficeScreen
import ru.pelvovan.app.ui.admin.MissingScreen
import ru.pelvovan.app.ui.admin.sections.BlogScreen
import ru.pelvovan.app.ui.admin.sections.SaunaScreen
import ru.pelvovan.app.ui.client.ClientMemoScreen
import ru.pelvovan.app.ui.client.MaxBotHomeBar
import ru.pelvovan.app.ui.common.GuidesScreen
import ru.pelvovan.app.ui.common.NotificationsFeedScreen
import ru.pelvovan.app.ui.common.StaffListScreen
import ru.pelvovan.app.ui.owner.OwnerAnalyticsScreen
import ru.pelvovan.app.ui.owner.OwnerAnalyticsViewModel
import ru.pelvovan.app.ui.owner.OwnerShiftsScreen
import ru.pelvovan.app.ui.owner.OwnerShiftsViewModel

/**
 * Each val is created once, when the object is first used, so every read returns the same lambda
 * instance. In the two owner sections, viewModel returns any instance already stored for that
 * class in the current ViewModelStoreOwner, and the factory's initializer runs only when none
 * exists. A view model therefore keeps the pool.api it captured when it was created, even if
 * LocalPool later supplies another pool. whoToRemindSection passes only = null to MissingScreen.
 * passwordNoticeText warns that a pool-issued password is still set and points to the Profile
 * screen to change it, drawn at 14 sp with a 19 sp line height in Ink.
 */
internal object ComposableSingletons {

    //region staffListSection
    internal val staffListSection: @Composable (() -> Unit) -> Unit = { onBack ->
        StaffListScreen(onBack = onBack)
    }
    //endregion

    //region whoToRemindSection
    internal val whoToRemindSection: @Composable (() -> Unit) -> Unit = { onBack ->
        MissingScreen(only = null, onBack = onBack)
    }
    //endregion

    //region guidesSection
    internal val guidesSection: @Composable (() -> Unit) -> Unit = { onBack ->
        GuidesScreen(onBack = onBack)
    }
    //endregion

    //region ownerAnalyticsSection
    internal val ownerAnalyticsSection: @Composable (() -> Unit) -> Unit = { onBack ->
                val pool = LocalPool.current
                val vm: OwnerAnalyticsViewModel = viewModel(
                    factory = viewModelFactory { initializer { OwnerAnalyticsViewModel(pool.api) } },
                )
                OwnerAnalyticsScreen(viewModel = vm, onBack = onBack)
    }
    //endregion

    //region ownerShiftsSection
    internal val ownerShiftsSection: @Composable (() -> Unit) -> Unit = { onBack ->
                val pool = LocalPool.current
                val vm: OwnerShiftsViewModel = viewModel(
                    factory = viewModelFactory { initializer { OwnerShiftsViewModel(pool.api) } },
                )
                OwnerShiftsScreen(viewModel = vm, onBack = onBack)
    }
    //endregion

    //region supportNotificationsSection
    internal val supportNotificationsSection: @Composable (() -> Unit) -> Unit = { onBack ->
        NotificationsFeedScreen(onBack = onBack)
    }
    //endregion

    //region accountantOfficeSection
    internal val accountantOfficeSection: @Composable (() -> Unit) -> Unit = { onBack ->
        AccountantOfficeScreen(onBack = onBack)
    }
    //endregion

    //region accountantNotificationsSection
    internal val accountantNotificationsSection: @Composable (() -> Unit) -> Unit = { onBack ->
        NotificationsFeedScreen(onBack = onBack)
    }
    //endregion

    //region blogSection
    internal val blogSection: @Composable (() -> Unit) -> Unit = { onBack ->
        BlogScreen(onBack = onBack)
    }
    //endregion

    //region editorNotificationsSection
    internal val editorNotificationsSection: @Composable (() -> Unit) -> Unit = { onBack ->
        NotificationsFeedScreen(onBack = onBack)
    }
    //endregion

    //region saunaSection
    internal val saunaSection: @Composable (() -> Unit) -> Unit = { onBack ->
        SaunaScreen(onBack = onBack)
    }
    //endregion

    //region saunaNotificationsSection
    internal val saunaNotificationsSection: @Composable (() -> Unit) -> Unit = { onBack ->
        NotificationsFeedScreen(onBack = onBack)
    }
    //endregion

    //region maxBotHomeBar
    internal val maxBotHomeBar: @Composable () -> Unit = {
        MaxBotHomeBar()
    }
    //endregion

    //region clientMemoSection
    internal val clientMemoSection: @Composable (() -> Unit) -> Unit = { onBack ->
        ClientMemoScreen(onBack = onBack)
    }
    //endregion

    //region passwordNoticeText
    internal val passwordNoticeText: @Composable (ColumnScope.() -> Unit) = {
        Text(
                    "Стоит пароль, выданный бассейном. Пока он стоит, войти под вами может " +
                        "любой, кто знает ваш номер, и приложение дальше не пустит. Откроем «Профиль» — там " +
                        "кнопка «Сменить» в строке «Пароль».",
                    fontSize = 14.sp,
                    color = Ink,
                    lineHeight = 19.sp,
                )
    }
    //endregion

}
