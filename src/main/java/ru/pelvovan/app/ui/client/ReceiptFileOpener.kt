package ru.pelvovan.app.ui.client

import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.data.remote.ReceiptItem

// Opens a receipt file, titled with the receipt's month.
internal class ReceiptFileOpener(
    private val viewModel: ClientViewModel,
    private val receipt: ReceiptItem
) : Function1<String, Unit> {

    /**
     * The title is built from receipt.period, so each receipt's file carries its own month.
     */
    override fun invoke(id: String) {
        viewModel.openFile(id, "Квитанция за ${monthTitle(receipt.period)}")
    }
}
