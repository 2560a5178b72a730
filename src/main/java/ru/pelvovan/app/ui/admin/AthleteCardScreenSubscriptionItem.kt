package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.lessons
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.data.remote.CardSubscription

/**
 * Shows the subscription at the given index of the lazy list: its period,
 * its price if known and the lessons left.
 */
class AthleteCardScreenSubscriptionItem(
  private val `$items`: List<CardSubscription>,
) {
  @Composable
  public operator fun invoke(scope: LazyItemScope, index: Int) {
    val s: CardSubscription = `$items`[index]
    // Lessons left are clamped at zero, so 10 total with 12 used shows 0; a null price is dropped,
    // leaving only the lessons part.
    LabeledRow("${formatDate(s.validFrom)} — ${formatDate(s.validTo)}",
        listOfNotNull<String>(s.price?.let { money(it) },
        "осталось: ${lessons((s.lessonsTotal - s.lessonsUsed).coerceAtLeast(0))}").joinToString(separator
        = " · "))
  }
}
