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
 * Each entry is created once when this object loads, and that same instance is handed out on every
 * later read, so callers get a stable lambda reference. The analytics and shifts entries only
 * build a view model when the current ViewModelStoreOwner does not already hold one of that type,
 * so the pool.api captured at that first creation stays in use until the owner is cleared. The
 * notifications feed entries are separate values that render the same screen. All entries but the
 * home bar and the password notice take an onBack callback and pass it straight through. The
 * password notice runs inside a ColumnScope and tells the user that a pool-issued password lets
 * anyone who knows their number sign in, and sends them to change it in the profile.
 */
internal object ComposableSingletons {

    //region lambda-1
    internal val `lambda-1`: @Composable (() -> Unit) -> Unit = { onBack ->
        StaffListScreen(onBack = onBack)
    }
    //endregion

    //region lambda-2
    internal val `lambda-2`: @Composable (() -> Unit) -> Unit = { onBack ->
        MissingScreen(only = null, onBack = onBack)
    }
    //endregion

    //region lambda-3
    internal val `lambda-3`: @Composable (() -> Unit) -> Unit = { onBack ->
        GuidesScreen(onBack = onBack)
    }
    //endregion

    //region lambda-4
    internal val `lambda-4`: @Composable (() -> Unit) -> Unit = { onBack ->
                val pool = LocalPool.current
                val vm: OwnerAnalyticsViewModel = viewModel(
                    factory = viewModelFactory { initializer { OwnerAnalyticsViewModel(pool.api) } },
                )
                OwnerAnalyticsScreen(viewModel = vm, onBack = onBack)
    }
    //endregion

    //region lambda-5
    internal val `lambda-5`: @Composable (() -> Unit) -> Unit = { onBack ->
                val pool = LocalPool.current
                val vm: OwnerShiftsViewModel = viewModel(
                    factory = viewModelFactory { initializer { OwnerShiftsViewModel(pool.api) } },
                )
                OwnerShiftsScreen(viewModel = vm, onBack = onBack)
    }
    //endregion

    //region lambda-6
    internal val `lambda-6`: @Composable (() -> Unit) -> Unit = { onBack ->
        NotificationsFeedScreen(onBack = onBack)
    }
    //endregion

    //region lambda-7
    internal val `lambda-7`: @Composable (() -> Unit) -> Unit = { onBack ->
        AccountantOfficeScreen(onBack = onBack)
    }
    //endregion

    //region lambda-8
    internal val `lambda-8`: @Composable (() -> Unit) -> Unit = { onBack ->
        NotificationsFeedScreen(onBack = onBack)
    }
    //endregion

    //region lambda-9
    internal val `lambda-9`: @Composable (() -> Unit) -> Unit = { onBack ->
        BlogScreen(onBack = onBack)
    }
    //endregion

    //region lambda-10
    internal val `lambda-10`: @Composable (() -> Unit) -> Unit = { onBack ->
        NotificationsFeedScreen(onBack = onBack)
    }
    //endregion

    //region lambda-11
    internal val `lambda-11`: @Composable (() -> Unit) -> Unit = { onBack ->
        SaunaScreen(onBack = onBack)
    }
    //endregion

    //region lambda-12
    internal val `lambda-12`: @Composable (() -> Unit) -> Unit = { onBack ->
        NotificationsFeedScreen(onBack = onBack)
    }
    //endregion

    //region lambda-13
    internal val `lambda-13`: @Composable () -> Unit = {
        MaxBotHomeBar()
    }
    //endregion

    //region lambda-14
    internal val `lambda-14`: @Composable (() -> Unit) -> Unit = { onBack ->
        ClientMemoScreen(onBack = onBack)
    }
    //endregion

    //region lambda-15
    internal val `lambda-15`: @Composable (ColumnScope.() -> Unit) = {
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
