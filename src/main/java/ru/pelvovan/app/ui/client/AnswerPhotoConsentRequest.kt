package ru.pelvovan.app.ui.client

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.answerPhotoConsent
import ru.pelvovan.app.data.remote.userMessage

// Отправляет ответ на запрос фото-согласия, затем обновляет состояние и перечитывает спортсменов.
suspend fun ClientViewModel.answerPhotoConsentRequest(asked: List<Athlete>, consent: Boolean) {
    runCatching {
        // Если спрошены все неохраняемые спортсмены — один общий ответ, иначе ответ по каждому спрошенному.
        if (asked.size == _state.value.athletes.count { !it.guarded }) {
            api.answerPhotoConsent(consent)
        } else {
            // Requests go one at a time; the first failure skips the rest and jumps to onFailure,
            // and answers already sent are not undone here.
            asked.forEach { api.answerPhotoConsent(consent, it.id) }
        }
    }.onSuccess {
        _state.update {
            it.copy(photoConsentAsk = null, photoConsentBusy = false, message = consentSavedText(consent))
        }
        // Athletes are reread only after every answer succeeded.
        reloadAthletes()
    }.onFailure { e ->
        // Сбрасываем флаг, чтобы запрос согласия можно было показать снова.
        photoConsentAsked = false
        _state.update { it.copy(photoConsentAsk = null, photoConsentBusy = false, error = e.userMessage()) }
    }
}
