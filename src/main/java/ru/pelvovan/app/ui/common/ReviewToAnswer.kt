package ru.pelvovan.app.ui.common

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Очередь «отзыв → на ответ».
 * Сюда кладут id отзыва, а тот, кто откроет окно ответа, забирает его через [consume].
 * Пустые и null id игнорируются.
 */
object ReviewToAnswer {
    private val _id = MutableStateFlow<String?>(null)
    val id: StateFlow<String?> = _id.asStateFlow()

    fun offer(id: String?) {
        // Blank ids keep the pending one; a new id replaces an unconsumed one.
        if (!id.isNullOrBlank()) _id.value = id
    }

    fun consume() {
        // StateFlow skips equal values, so the same id re-emits only after clearing.
        _id.value = null
    }
}
