package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.pelvovan.app.data.remote.AthleteCard
import ru.pelvovan.app.data.remote.ClientMonth

/** Shows the rows of the card's month at the given index of the lazy list. */
class AthleteCardScreenMonthItem(
  private val `$items`: List<ClientMonth>,
  private val `$card`: AthleteCard,
  private val `$onReview`: Function1<ClientMonth, Boolean>,
) {
  @Composable
  public operator fun invoke(scope: LazyItemScope, index: Int): Unit {
    val item: ClientMonth = `$items`[index]
    // onReview runs on each composition of this item, and its Boolean result goes straight to
    // CardMonthRows.
    CardMonthRows(`$card`, item, `$onReview`(item))
  }
}
