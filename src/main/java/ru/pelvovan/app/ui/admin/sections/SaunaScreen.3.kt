package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral600
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.SaunaBooking
import ru.pelvovan.app.openUrl

/** Строка бронирования — имя + кто+контакты + комментарий + статус. */
@Composable
internal fun BookingLines(b: SaunaBooking, showTime: Boolean = true) {
    Column(Modifier.padding(top = 6.dp)) {
        Text(
            "${if (showTime) "${saunaTime(b.timeFrom, b.hours)} · " else ""}${b.name}",
            color = Ink, fontSize = 14.sp, lineHeight = 19.sp,
            fontWeight = if (showTime) FontWeight.SemiBold else FontWeight.Normal,
        )
        // Missing parts are dropped before joining, so no stray " · " appears. If all are null the
        // line renders empty.
        val contacts = listOfNotNull(peopleText(b), b.phone?.let { formatPhone(it) }, b.email).joinToString(" · ")
        // Tapping dials the stored phone reduced to digits with a leading "+", so formatting
        // characters never reach the tel: URI. Without a phone the line is not clickable.
        Text(
            contacts,
            color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp,
            modifier = b.phone?.let { phone -> Modifier.clickable { openUrl("tel:+" + phone.filter(Char::isDigit)) } } ?: Modifier,
        )
        // Blank comments are skipped, so empty quotes «» never show.
        b.comment?.takeIf(String::isNotBlank)?.let {
            Text("«$it»", color = Neutral600, fontSize = 13.sp, lineHeight = 17.sp)
        }
        costText(b)?.let {
            Text(it, color = Ink, fontSize = 13.5.sp, lineHeight = 18.sp)
        }
        b.guestNote?.takeIf(String::isNotBlank)?.let {
            Text("Гостю в письме: $it", color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
        }
        // The status tags exclude each other. The series tag can appear beside either, falling
        // back to "регулярно" when seriesText is null.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (b.status == "new") Tag("ждёт звонка", RowStatus.Crit)
            if (b.status == "prepay") Tag("ждёт предоплату", RowStatus.Wait)
            if (b.seriesId != null) Tag(b.seriesText ?: "регулярно", RowStatus.Wait)
        }
    }
}
