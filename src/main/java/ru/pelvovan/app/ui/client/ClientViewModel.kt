package ru.pelvovan.app.ui.client

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.data.remote.UploadedFile
import ru.pelvovan.app.data.remote.userMessage

class ClientViewModel : ViewModel() {
    fun ask(file: PickedFile?, body: String, topic: String) {
        viewModelScope.launch {
            runCatching {
                var attachment: UploadedFile? = null
                if (file != null) {
                    val shrunk = shrinkOffMain(file)
                    // The upload finishes before ask so its id can be attached; a failed shrink or
                    // upload means the question is never sent.
                    api.uploadFile(shrunk, "other").also { attachment = it }
                }
                // With no picked file, the attachment id passed is null.
                api.ask(body, attachment?.id, topic)
            }.fold(
                onSuccess = {
                    _state.update {
                        // askSending is cleared on both success and failure.
                        it.copy(askSending = false, askSent = true, askInfo = "Вопрос отправлен администратору.")
                    }
                    loadChat()
                    if (_state.value.chatKind == "office") loadChatFeed()
                },
                onFailure = { e ->
                    _state.update { it.copy(askSending = false, error = e.userMessage()) }
                },
            )
        }
    }

}
