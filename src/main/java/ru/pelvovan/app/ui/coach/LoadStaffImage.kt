package ru.pelvovan.app.ui.coach

/**
 * Loads a staff-chat image by its attachment id ([CoachViewModel.loadStaffImage]); the id is also
 * the key of the bitmap in `staffImages`.
 */
internal class LoadStaffImage(
  private val viewModel: CoachViewModel,
) : (String) -> Unit {
  /**
   * The id is passed on unchanged, so it must match the staffImages key.
   */
  override fun invoke(attachmentId: String) {
    viewModel.loadStaffImage(attachmentId)
  }
}
