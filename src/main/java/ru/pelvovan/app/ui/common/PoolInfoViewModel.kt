/*
 * Keeps the public site fetched from ApiService in Compose state; load requests it in
 * viewModelScope and sets a flag when the request throws.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService

/** Публичные данные бассейна — грузятся один раз. */
class PoolInfoViewModel(private val api: ApiService) : ViewModel() {
    var site by mutableStateOf<PublicSite?>(null); private set
    /** Загрузка сайта не удалась. */
    var failed by mutableStateOf(false); private set
    fun load() {
        // Skips the request once a site is stored; after a failure site stays null, so calling
        // load again retries.
        if (site != null) return
        viewModelScope.launch {
            runCatching { api.publicSite() }
                .onSuccess { site = it; failed = false }
                .onFailure { failed = true }
        }
    }
}
