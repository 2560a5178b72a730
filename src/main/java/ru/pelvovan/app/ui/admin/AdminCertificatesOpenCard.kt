package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState

/** Marks the card as opened in [cardOpenedState] and opens it in the view model. */
private class AdminCertificatesOpenCard(
    private val viewModel: AdminViewModel,
    private val cardOpenedState: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        // The flag is set before openCard runs, so state marks the card as opened first.
        setCardOpened(cardOpenedState, true)
        viewModel.openCard(id)
    }
}
