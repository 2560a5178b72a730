/*
 * Renders the screen for selling a subscription to one athlete and passes the choices to the view
 * model. The term, start date and payment method live in local Compose state. Each change of term
 * or start date asks the view model for a new price, and the screen reads the price, the loading
 * flag, the last sale, the overlap check and the selling flag back from the view model's state
 * flow. Pressing the button sends the current choices to viewModel.sell. When the state reports an
 * overlap raised from the card, a confirmation dialog appears above the list.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolRadio
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.shiftMonth
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.AthleteCard

/**
 * The first entry is the default choice on the screen. Entries are matched by key when drawing the
 * radio buttons, and the key of the chosen one is what sell receives.
 */
private val PAY_METHODS = listOf(
    PayMethod("qr", "Перевод по QR", "квитанция уйдёт родителю в приложение"),
    PayMethod("cash", "Наличные", "чек пробьёте на кассе"),
    PayMethod("transfer", "Уже оплатил", "чек приложен к заявке"),
)

/**
 * Продажа абонемента ученику: срок, начало, способ оплаты и цена, посчитанная сервером.
 */
@Composable
fun SellSubscriptionScreen(viewModel: AdminViewModel, card: AthleteCard) {
    // Every value that comes from the server is read from this snapshot, which is collected only
    // while the lifecycle is active.
    val s by viewModel.state.collectAsStateWithLifecycle()
    PoolBackHandler(onBack = viewModel::closeSell)

    // Held with remember, so these choices survive recomposition but reset when the screen leaves
    // composition. months only ever becomes 1 or 3, through the term segment.
    var months by remember { mutableStateOf(1) }
    var startLater by remember { mutableStateOf(false) }
    var method by remember { mutableStateOf(PAY_METHODS.first()) }

    // Поздний старт — с 1-го числа следующего месяца.
    val thisMonthFirst = remember { shiftMonth(today().take(7), 1) + "-01" }
    // today() is read on every recomposition, but thisMonthFirst was built once with remember: the
    // first seven characters of today's string, shifted one month by shiftMonth, with "-01"
    // appended.
    val validFrom = if (startLater) thisMonthFirst else today()

    // Цену считает сервер: при смене срока или даты начала запрашиваем её заново.
    LaunchedEffect(months, validFrom) {
        // LaunchedEffect restarts whenever months or validFrom changes, so each distinct pair
        // triggers one loadPrice call.
        viewModel.loadPrice(card.athlete.id, months, validFrom)
    }

    // Подпись под именем: год рождения, первая группа ученика и её тренер.
    val group = card.groups.firstOrNull()
    // Missing parts are dropped before joining. If the athlete has no birth year and no group, the
    // line is empty and the check further down hides it.
    val athleteLine =
        listOfNotNull(card.athlete.birthYear?.let { "$it г. р." }, group?.name, group?.coachName)
            .joinToString(" · ")

    val sellPrice = s.sellPrice
    // When nothing has been sold yet, sold?.athleteId is null, so the match below against a
    // non-null athlete id is false.
    val sold = s.sold
    // Пометка о продаже — только если последняя продажа была этому же ученику.
    val alreadySold = sold?.athleteId == card.athlete.id

    // Пересечение с действующим абонементом: спросить подтверждение перед продажей.
    s.overlap?.takeIf { it.fromCard }?.let { ovr ->
        OverlapConfirmDialog(
            ask = ovr.ask,
            busy = s.selling,
            confirmText = "Продать",
            onCancel = viewModel::cancelOverlap,
            onConfirm = viewModel::confirmOverlap,
        )
    }

    // The list has a header item, then one row per payment method, then a footer with the price
    // and the button.
    LazyColumn(Modifier.fillMaxWidth()) {

        item {
            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.padding(horizontal = PoolScreenPadding)) {
                ScreenHeader(eyebrow = "Абонемент", title = card.athlete.name, onBack = viewModel::closeSell)
                Text(
                    card.athlete.name, color = Ink, fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold, lineHeight = 23.sp,
                )
                if (athleteLine.isNotBlank()) {
                    Text(athleteLine, color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
                }
                if (alreadySold) {
                    Text(
                        "Абонемент уже оформлен сегодня — новый добавится следом.",
                        color = Cyan700, fontSize = 14.sp, fontStyle = FontStyle.Italic,
                        lineHeight = 19.sp, modifier = Modifier.padding(top = 10.dp),
                    )
                }

                Spacer(Modifier.height(18.dp))
                FieldLabel("Срок")
                // Index 0 maps to 1 month and any other index maps to 3 months. Changing the term
                // restarts the price effect above.
                PoolSegment(
                    options = listOf("1 месяц", "3 месяца"),
                    selected = if (months == 1) 0 else 1,
                    onSelect = { months = if (it == 0) 1 else 3 },
                )

                Spacer(Modifier.height(16.dp))
                FieldLabel("Начало")
                // The second option's label shows the same first-of-month date that validFrom
                // takes when startLater is true.
                PoolSegment(
                    options = listOf("С сегодня", "С ${formatDate(thisMonthFirst)}"),
                    selected = if (startLater) 1 else 0,
                    onSelect = { startLater = (it == 1) },
                )

                Spacer(Modifier.height(16.dp))
                FieldLabel("Оплата")
            }
        }

        items(PAY_METHODS.size) { index ->
            val option = PAY_METHODS[index]
            // A row counts as selected when its key equals the key of the current method.
            PoolRadio(
                selected = method.key == option.key,
                onClick = { method = option },
                title = option.title,
                hint = option.note,
            )
        }

        item {
            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.padding(horizontal = PoolScreenPadding)) {
                SectionKicker("К оплате")
                Text(
                    when {
                        s.sellPriceLoading -> "считаем…"
                        // The loading check comes first, so "считаем…" replaces a price from the
                        // previous term or date while the new one is fetched.
                        sellPrice != null -> money(sellPrice.amount.toLong())
                        else -> "посчитает сервер"
                    },
                    style = MaterialTheme.typography.displaySmall,
                )
                // Дату окончания выдаёт сервер вместе с суммой.
                val validTo = sellPrice?.validTo
                Text(
                    if (validTo != null) "действует до ${formatDate(validTo)}"
                    else "срок посчитается при оформлении",
                    color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
                )

                Spacer(Modifier.height(18.dp))
                // The button is disabled while s.selling is true, which blocks a second sale
                // during the first one. The call sends whatever term, date and method are selected
                // at the moment of the press.
                PoolButton(
                    text = if (s.selling) "Оформляем…" else "Оформить",
                    onClick = {
                        viewModel.sell(card.athlete.id, card.athlete.name, months, validFrom, method.key)
                    },
                    fullWidth = true,
                    enabled = !s.selling,
                )
                Text(
                    "Родитель увидит абонемент в карточке ребёнка сразу; квитанция — если выбран перевод.",
                    color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp,
                    modifier = Modifier.padding(top = 8.dp, bottom = 28.dp),
                )
            }
        }
    }
}
