/*
 * Fetches a subscription price and applies it only while request still equals priceRequest, so an
 * older, slower lookup cannot overwrite a newer one; a failure clears the price.
 */
package ru.pelvovan.app.ui.admin

import kotlinx.coroutines.flow.update

internal suspend fun AdminViewModel.loadPrice(request: Int, athleteId: String, months: Int, validFrom: String) {
    val result = runCatching { api.subscriptionPrice(athleteId, months, validFrom) }
    if (request == priceRequest) {
        result.onSuccess { price -> _state.update { it.copy(sellPrice = price, sellPriceLoading = false) } }
            .onFailure { _state.update { it.copy(sellPrice = null, sellPriceLoading = false) } }
    }
}
