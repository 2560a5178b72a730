/*
 * Holds two composable lambdas as object fields, each usable as an item body in a lazy list. The
 * first draws the MEMO strings as a bulleted column, and the second adds a fixed 24 dp vertical
 * gap.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.poolBlock

@Suppress("ktlint")
internal object ComposableSingletonsClientMemoScreenKt {
  val memoBulletList: @Composable LazyItemScope.() -> Unit = 
      @Composable
      { 
        Column(
          modifier = Modifier.fillMaxWidth().poolBlock(),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start,
        ) {
          // A 10 dp spacer goes only before items after the first, so n items get n-1 gaps. For
          // example, 3 items give 20 dp of gaps and none at the top or bottom. An empty MEMO
          // leaves an empty column.
          MEMO.forEachIndexed { i, item ->
            if (i > 0) Spacer(Modifier.height(10.dp))
            // With top alignment and the same 22 sp line height on both texts, the bullet lines up
            // with the first line of an item that wraps.
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
              Text(
                text = "•",
                color = Ink,
                fontSize = 16.sp,
                lineHeight = 22.sp,
              )
              Spacer(Modifier.width(8.dp))
              Text(
                text = item,
                color = Ink,
                fontSize = 15.sp,
                lineHeight = 22.sp,
              )
            }
          }
        }
      }

  val spacer24: @Composable LazyItemScope.() -> Unit = 
      @Composable
      { 
        Spacer(Modifier.height(24.dp))
      }
}
