package ru.pelvovan.app.ui.support

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.PoolCornerSmall
import ru.pelvovan.app.core.design.PoolScreenPadding

private val SiteWarn = Color(0xFFB4592A)

private val SiteWarn100 = Color(0xFFFBEADF)

// Warning card: replies in the app won't reach this guest, so staff must contact them directly.
@Composable
private fun GuestInfo(
    knownWords: String?,
    known: Boolean,
) {
    val shape = RoundedCornerShape(PoolCornerSmall)
    // Modifier order matters: the outer padding sits outside the clip, so it acts as a margin;
    // clip precedes background so the fill gets rounded corners; the border draws over the fill
    // with the same shape; the inner padding comes last and insets only the text.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = PoolScreenPadding, vertical = 0.dp)
                .clip(shape)
                .background(SiteWarn100)
                .border(1.dp, SiteWarn, shape)
                .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // known picks which reason is given; both end with the same instruction to contact the
        // guest.
        val how =
            if (known) {
                "Он написал с сайта, не войдя, — переписка до него не дойдёт."
            } else {
                "Кабинета у него нет, переписка до него не дойдёт."
            }
        Text(
            text = "$how Свяжитесь сами — кнопками выше.",
            color = Ink,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
        // The second paragraph appears only when knownWords is non-null, with knownWords placed
        // before the fixed sentence and separated by a space.
        if (knownWords != null) {
            Text(
                text = "$knownWords Кабинет на этот номер уже есть: если человек не может войти — " +
                    "«Забыли пароль?» на входе или новый пароль у администратора.",
                color = Ink,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}
