/*
 * Shows a scrollable, start-aligned screen that sends the accountant to the staff web office. It
 * stacks a header with back navigation, a title, an explanatory paragraph, a full-width button
 * that opens the office URL through openUrl, and the shortened address under it. All text comes
 * from top-level constants, so the address label is derived from the same URL the button opens.
 */
package ru.pelvovan.app.ui.accountant

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.openUrl
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding

/**
 * onBack is only passed on to ScreenHeader, and the scroll position is the screen's only state.
 */
@Composable
fun AccountantOfficeScreen(onBack: () -> Unit) {
    // The remembered scroll state keeps the position across recompositions and lets the text
    // scroll when it is taller than the screen.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = PoolScreenPadding),
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenHeader(title = "Бухгалтерия", subtitle = "клуб «Волна»", onBack = onBack)
        Spacer(Modifier.height(8.dp))
        Text(
            ACCOUNTANT_OFFICE_TITLE,
            color = Ink,
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 24.sp,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            ACCOUNTANT_OFFICE_TEXT,
            color = Neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
        Spacer(Modifier.height(20.dp))
        // The lambda delays openUrl until the button is tapped, so composing the screen does not
        // open the page.
        PoolButton("Открыть кабинет", { openUrl(ACCOUNTANT_OFFICE_URL) }, fullWidth = true)
        Spacer(Modifier.height(10.dp))
        Text(
            ACCOUNTANT_OFFICE_ADDRESS,
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        )
        Spacer(Modifier.height(28.dp))
    }
}

const val ACCOUNTANT_OFFICE_TITLE = "Оплаты и квитанции — в кабинете на сайте"

const val ACCOUNTANT_OFFICE_TEXT =
    "Сетка оплат, выписка банка, отметка оплаты, квитанции и сверка денег — " +
    "в кабинете сотрудников. Вход тем же номером телефона и паролем, что в приложение."

const val ACCOUNTANT_OFFICE_URL  = "https://swim-club.example/office/"

// Host and path shown under the button, without scheme and trailing slash
val ACCOUNTANT_OFFICE_ADDRESS    = ACCOUNTANT_OFFICE_URL.removePrefix("https://").trimEnd('/')
