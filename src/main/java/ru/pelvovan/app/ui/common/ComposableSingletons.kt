/*
 * Holds the fixed pieces of the pool info screen's lazy list, each stored as a composable lambda
 * with a LazyItemScope receiver, so a lazy list can use it directly as item content. Because they
 * live in a singleton object, each lambda is built once and the same instance is reused on every
 * recomposition. The headings, notice and spacer take no arguments, while contactRow takes an Int
 * and reads its data from CONTACTS. Both kinds of button hand a URI to openUrl: a map search for
 * the address and a tel: link for each contact.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.openUrl
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_phone

/** Shared list item content for the pool info screen. */
object ComposableSingletons {
  
  /**
   * The address text, a fixed 8dp gap and a ghost-style button stack vertically, all inset by
   * PoolScreenPadding so they line up with the other items.
   */
  internal val addressSection: @Composable LazyItemScope.() -> Unit = { ->
      Column(
          modifier = Modifier.padding(horizontal = PoolScreenPadding),
      ) {
          SectionKicker(text = "Адрес")
          Text(
              text = "г. Примерск, ул. Центральная, 1 — бассейн «Волна», офис 101",
              color = Ink,
              fontSize = 15.sp,
              lineHeight = 21.sp,
          )
          Spacer(modifier = Modifier.height(8.dp))
          PoolButton(
              text = "Открыть на карте",
              // Spaces are encoded so the address can be passed as a map search query
              onClick = { -> openUrl(url = "https://yandex.ru/maps/?text=" + "Примерск, ул. Центральная, 1".replace(" ", "%20")) },
              variant = PoolButtonVariant.Ghost,
              enabled = true,
          )
      }
  }
  
  /**
   * The headings are wrapped in a Column carrying the same horizontal padding, so they align with
   * the address and contact content.
   */
  internal val groupsKicker: @Composable LazyItemScope.() -> Unit = { ->
      Column(
          modifier = Modifier.padding(horizontal = PoolScreenPadding),
      ) {
          SectionKicker(text = "Группы")
      }
  }
  
  internal val coachesKicker: @Composable LazyItemScope.() -> Unit = { ->
      Column(
          modifier = Modifier.padding(horizontal = PoolScreenPadding),
      ) {
          SectionKicker(text = "Тренеры")
      }
  }
  
  /**
   * The notice pads itself vertically by 12dp because, unlike the other items, it has no
   * surrounding Column.
   */
  internal val loadErrorNotice: @Composable LazyItemScope.() -> Unit = { ->
      Text(
          text = "Группы и тренеры не загрузились — проверьте связь.",
          modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 12.dp),
          color = Neutral700,
          fontSize = 13.sp,
      )
  }
  
  internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = { ->
      Spacer(modifier = Modifier.height(24.dp))
  }
  
  /**
   * The Int parameter is used only to look up an entry in CONTACTS, so callers must pass values
   * CONTACTS can resolve. The row shows the phone field as text but dials the digits field.
   */
  internal val contactRow: @Composable LazyItemScope.(Int) -> Unit = { i ->
      val contact = CONTACTS[i]
      Row(
          modifier = Modifier
              .fillMaxWidth()
              .padding(horizontal = PoolScreenPadding, vertical = 8.dp),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically,
      ) {
          // A weight of 1f gives the name and phone column all the width the call button leaves,
          // so long text wraps instead of pushing the button off the row.
          Column(
              modifier = Modifier.weight(1f),
          ) {
              Text(
                  text = contact.who,
                  color = Ink,
                  fontSize = 15.sp,
                  fontWeight = FontWeight.SemiBold,
                  lineHeight = 20.sp,
              )
              Text(
                  text = contact.phone,
                  color = Neutral700,
                  fontSize = 13.5.sp,
                  lineHeight = 18.sp,
              )
          }
          // The button builds its URI by prefixing tel: to the contact's digits at click time.
          PoolButton(
              text = "Позвонить",
              onClick = { -> openUrl(url = "tel:" + contact.digits) },
              variant = PoolButtonVariant.Secondary,
              enabled = true,
              icon = Res.drawable.ic_phone,
          )
      }
  }
}
