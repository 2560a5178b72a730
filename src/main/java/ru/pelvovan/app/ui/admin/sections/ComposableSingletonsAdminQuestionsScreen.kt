/*
 * Fixed Compose pieces for the admin questions screens: loading indicators, empty states, section
 * headings, spacers and one explanatory note. Each is a lambda stored in a field of a singleton
 * object and captures no state, so one instance serves every caller. Because the fields are var,
 * assigning one changes what every reader receives.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding

internal object ComposableSingletonsAdminQuestionsScreen {
  /**
   * Leaves a 24 dp gap at the list end, larger than the 4 dp message spacers below.
   */
  internal var bottomSpacerItem: @Composable() (LazyItemScope.() -> Unit) = 
  @Composable { Spacer(Modifier.height(24.dp)) }

  internal var hitsLoadingItem: @Composable() (LazyItemScope.() -> Unit) = 
  @Composable { Loading() }

  /**
   * Shown when a search has no hits; the hint suggests trying another word or its beginning.
   */
  internal var noHitsEmptyState: @Composable() (LazyItemScope.() -> Unit) = 
  @Composable { EmptyState("Ничего не найдено","Попробуйте другое слово или его начало") }

  internal var searchLoadingItem: @Composable() (LazyItemScope.() -> Unit) = 
  @Composable { Loading() }

  internal var threadsLoadingItem: @Composable() (LazyItemScope.() -> Unit) = 
  @Composable { Loading() }

  /**
   * The hint says people are searched by parent surname, phone number and child name.
   */
  internal var nobodyFoundEmptyState: @Composable() (LazyItemScope.() -> Unit) = 
  @Composable { EmptyState("Никого не нашли","Ищут по фамилии родителя, телефону и имени ребёнка.") }

  /**
   * Says questions appear once someone writes from their account, and that to write first the
   * family must be found by surname.
   */
  internal var noQuestionsEmptyState: @Composable() (LazyItemScope.() -> Unit) = 
  @Composable { EmptyState("Вопросов не было","Здесь появятся те, кто написал из кабинета. Чтобы написать первым, найдите семью по фамилии.") }

  /**
   * Both kickers use PoolScreenPadding horizontally and zero vertical padding so headings line up
   * with the screen content.
   */
  internal var notWrittenYetKicker: @Composable() (LazyItemScope.() -> Unit) = 
  @Composable { SectionKicker("Ещё не писали", Modifier.padding(horizontal = PoolScreenPadding, vertical = 0.dp)) }

  internal var correspondenceKicker: @Composable() (LazyItemScope.() -> Unit) = 
  @Composable { SectionKicker("Переписка", Modifier.padding(horizontal = PoolScreenPadding, vertical = 0.dp)) }

  internal var staffLoadingItem: @Composable() (LazyItemScope.() -> Unit) = 
  @Composable { Loading() }

  /**
   * Unlike the others, this one extends ColumnScope, so it goes inside a Column rather than a lazy
   * list.
   */
  internal var toSupportNote: @Composable() (ColumnScope.() -> Unit) = 
  @Composable {
    Text(text = "Вопрос уйдёт в техподдержку, семье ответим, что передали, обращение станет «Заявка».", fontSize = 14.sp, lineHeight = 19.sp, color = Neutral700)}

  internal var messagesLoadingItem: @Composable() (LazyItemScope.() -> Unit) = 
  @Composable { Loading() }

  internal var messagesBottomSpacer: @Composable() (LazyItemScope.() -> Unit) = 
  @Composable { Spacer(Modifier.height(4.dp)) }

  internal var staffMessagesLoadingItem: @Composable() (LazyItemScope.() -> Unit) = 
  @Composable { Loading() }

  internal var staffMessagesBottomSpacer: @Composable() (LazyItemScope.() -> Unit) = 
  @Composable { Spacer(Modifier.height(4.dp)) }
}
