/*
 * Keeps composable lambdas for client screens: an empty state and a spacer for lazy lists, and two
 * ColumnScope bodies that show grey dialog text through DialogText.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Neutral700

public object ComposableSingletonsClientScreensKt {
  internal val allDoneEmptyState: @Composable LazyItemScope.() -> Unit = {
    EmptyState(
      "Всё сделано",
      "Новое появится здесь — и придёт уведомлением.")
  }

  internal val spacer24: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(24.dp))
  }

  internal val bankPaymentDelayText: @Composable ColumnScope.() -> Unit = {
    DialogText(
      text = """
              Банк проводит платежи в течение нескольких рабочих дней, в выходные и праздники срок увеличивается. Пока платёж идёт, оплаченная квитанция ещё числится неоплаченной.
              
              Если вы платили по квитанции из кабинета или приложения, не переживайте: когда платёж пройдёт, квитанция станет оплаченной автоматически.
          """.trimIndent(),
      color = Neutral700)
  }

  /**
   * The ColumnScope receiver lets this body sit inside a dialog's column content.
   */
  internal val removeChildRequestText: @Composable ColumnScope.() -> Unit = {
    DialogText(
      text = "Просьба уйдёт администратору — он уберёт ребёнка из списка. История останется у бассейна.",
      color = Neutral700)
  }
}
