package ru.pelvovan.app.ui.coach

/** Bound reference to [CoachViewModel.closeMediaSend]. */
private fun closeMediaSend(viewModel: CoachViewModel): () -> Unit = viewModel::closeMediaSend
