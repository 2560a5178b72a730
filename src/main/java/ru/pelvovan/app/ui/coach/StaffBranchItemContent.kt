/*
 * Renders the message at index i, looks up its attachment bitmap in the current CoachState, and
 * hands StaffBubble a loader callback for the image.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import ru.pelvovan.app.data.remote.ChatMessage

// Row content of the staff chat list: a bubble with its attachment bitmap, if already loaded.
private class StaffBranchItemContent(
  private val items: List<ChatMessage>,
  private val viewModel: CoachViewModel,
  private val state: State<CoachState>,
) {
  @Composable
  fun invoke(
    scope: LazyItemScope,
    i: Int,
  ) {
    val message: ChatMessage = items[i]
    val attachmentId: String? = message.attachmentId
    val bitmap: ImageBitmap? =
      if (attachmentId != null) {
        // Reading state.value subscribes this row to CoachState, so it recomposes once the bitmap
        // arrives in staffImages.
        state.value.staffImages[attachmentId]
      } else {
        null
      }
    // Remembered per viewModel, so the same callback instance survives recompositions.
    val loadImage: (String) -> Unit = remember(viewModel) { LoadStaffImage(viewModel) }
    StaffBubble(
      message,
      bitmap,
      loadImage,
    )
  }
}
