/*
 * Loads a page of photo consent entries for a given state through the API and exposes it as
 * Compose state, with an error message and a loading flag. Each load call runs in the view model
 * scope and either replaces the page and clears the error, or sets the error while keeping the
 * previous page.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.PhotoConsentPage
import ru.pelvovan.app.data.remote.photoConsentList
import ru.pelvovan.app.data.remote.userMessage

/** Очередь заявок по согласиям. */
class AdminConsentViewModel(private val api: ApiService) : ViewModel() {

    /**
     * Null until the first successful load.
     */
    var page by mutableStateOf<PhotoConsentPage?>(null)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var loading by mutableStateOf(false)
        private set

    fun load(state: String) {
        viewModelScope.launch {
            loading = true
            runCatching { api.photoConsentList(state) }.onSuccess {
                page = it
                error = null
            }.onFailure { error = it.userMessage() }
            // Reached after either outcome, because runCatching keeps the call's exception from
            // skipping this line.
            loading = false
        }
    }

}
