/*
 * Holds fixed composable lambdas, each the content of one lazy-list item: a loading indicator, an
 * empty state, two spacers and two notes. Because each is a val in an object, every composition
 * gets the same lambda instance rather than a new one.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Loading

object ComposableSingletons {
  // Shared list items for the sick restorations screen.
  public object SickRestorationsScreenKt {
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
      Loading()
    }

    /**
     * The text says no trainings were returned for this period, and that entries appear once an
     * admin accepts a sick note and picks return as trainings.
     */
    internal val emptyStateItem: @Composable LazyItemScope.() -> Unit = {
      EmptyState(
          "Восстановлений нет",
          "За этот период по справкам тренировки не возвращали. " +
              "Они появляются, когда администратор принимает справку о болезни " +
              "и выбирает «Вернуть тренировками».",
      )
    }

    internal val spacer24Item: @Composable LazyItemScope.() -> Unit = {
      Spacer(Modifier.height(24.dp))
    }

    /**
     * The note says the group shown is where the child was ill, not the current one.
     */
    internal val groupNoteItem: @Composable LazyItemScope.() -> Unit = {
      ListNote(
          "Группа — где ребёнок болел, а не где он сейчас. " +
              "Нажмите на группу — останутся только её дети.",
      )
    }

    /**
     * The month is when the training was missed, not when it was returned.
     */
    internal val monthNoteItem: @Composable LazyItemScope.() -> Unit = {
      ListNote(
          "Месяц — когда ребёнок пропустил тренировку, а не когда её вернули.",
      )
    }

    internal val spacer28Item: @Composable LazyItemScope.() -> Unit = {
      Spacer(Modifier.height(28.dp))
    }
  }
}
