/*
 * Renders one booking from a captured list as a card with a header line, the booking's detail
 * lines and a wrapping row of action buttons. The accept and reject buttons do not call the view
 * model; they write a Triple of booking, empty string and flag into the shared deciding state, so
 * whatever observes that state acts on the choice. Only the guest-text button calls the model
 * directly.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.SaunaBooking

// Карточка брони в списке: заголовок, строки брони и действия по предоплате
class BookingItemContent(
    private val items: List<SaunaBooking>,
    private val model: SaunaViewModel,
    private val deciding: MutableState<Triple<SaunaBooking, String, Boolean>?>,
) {
    /**
     * Being an operator invoke, an instance is called like a composable function with the item
     * scope and the item's index.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Reads the list captured at construction, so the index must be valid for that list.
        val b = items[index]
        Column(modifier = Modifier.fillMaxWidth().poolBlock()) {
            // Joins room title, formatted day and formatted time span, for example "Room · day,
            // time".
            Text(
                text = "${b.roomTitle} · ${dayTitle(b.day)}, ${saunaTime(b.timeFrom, b.hours)}",
                color = Ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            BookingLines(b, false)
            // The buttons wrap onto a new line when the card is too narrow, with 8dp gaps between
            // buttons and 6dp between lines.
            FlowRow(
                modifier = Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The true flag in the third slot marks this as the prepayment-received decision.
                PoolButton(
                    "Предоплата получена",
                    onClick = { deciding.value = Triple(b, "", true) },
                    compact = true,
                )
                // The guest-text button shows only when the booking has a prepay message.
                if (b.prepayMessage != null) {
                    PoolButton(
                        "Текст для гостя",
                        onClick = { model.showPrepayMessage(b) },
                        variant = PoolButtonVariant.Secondary,
                        compact = true,
                    )
                }
                // The same deciding slot is reused with false, so the third element alone tells
                // reject apart from accept.
                PoolButton(
                    "Отклонить",
                    onClick = { deciding.value = Triple(b, "", false) },
                    variant = PoolButtonVariant.Secondary,
                    compact = true,
                )
            }
        }
    }
}
