/*
 * Holds two lazy-list item lambdas: an EmptyState with a literal Russian title and body, and a 24
 * dp spacer.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.pelvovan.app.core.design.EmptyState

@Suppress("ktlint")
internal object ComposableSingletonsClientNotificationsScreenKt {
  val emptyNotificationsState: @Composable LazyItemScope.() -> Unit = 
      @Composable
      { 
        // The strings are written inline, not loaded from resources.
        EmptyState(
          title = "Пока тихо",
          text = "Здесь будет всё, что бассейн сказал вам: объявления, решения и квитанции.",
        )
      }

  val spacer24: @Composable LazyItemScope.() -> Unit = 
      @Composable
      { 
        Spacer(Modifier.height(24.dp))
      }
}
