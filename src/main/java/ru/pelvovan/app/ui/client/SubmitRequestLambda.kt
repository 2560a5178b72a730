/*
 * Saves an athlete's documents form, if one is given, then submits the request by id, and writes
 * each outcome into the view model's shared state. Both calls sit in one runCatching, so a failed
 * save also skips the submit. On success the form is cleared, a message is shown and the model
 * refreshes. On failure, a second-parent ask opens an access prompt; any other error is shown, and
 * a stale form may be reopened.
 */
package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.secondParentAsk
import ru.pelvovan.app.data.remote.userMessage

internal class SubmitRequestLambda(
    private val form: DocumentsForm?,
    private val model: ClientViewModel,
    private val id: String,
) {
    suspend operator fun invoke() {
        runCatching {
            if (form != null) {
                val saved = model.api.saveDocuments(form.athleteId, form.values, form.updatedAt)
                // The open form is marked saved before submitting, so it still matches the stored
                // values if the submit then fails.
                updateState {
                    val open = it.documents
                    // Only the form of the same athlete picks up the saved values
                    val synced =
                        open?.takeIf { opened -> opened.athleteId == form.athleteId }
                            ?.let { opened ->
                                opened.copy(
                                    values = form.values,
                                    saved = true,
                                    savedNow = true,
                                    updatedAt = saved.updatedAt ?: opened.updatedAt,
                                )
                            } ?: open
                    it.copy(documents = synced)
                }
            }
            model.api.submitRequest(id)
        }
            .onSuccess {
                updateState {
                    it.copy(
                        documents = null,
                        busy = false,
                        message = "Заявка отправлена. Администратор ответит в приложении.",
                    )
                }
                model.refresh()
            }
            .onFailure { error ->
                val parent = error.secondParentAsk()
                if (parent != null) {
                    updateState {
                        it.copy(busy = false, askAccessFor = AccessAsk(id, parent))
                    }
                    // Returning here skips both the error message and the stale-form reopen.
                    return
                }
                updateState {
                    it.copy(busy = false, error = error.userMessage())
                }
                form?.let { model.reopenIfStale(error, it.athleteId) }
            }
    }

    // Retries until the transformed state is stored without a concurrent change
    private inline fun updateState(transform: (ClientState) -> ClientState) {
            val stateFlow = model._state
            // The transform may run several times under contention, so it must not have side
            // effects.
            while (true) {
                val prevValue = stateFlow.value
                val nextValue = transform(prevValue)
                if (stateFlow.compareAndSet(prevValue, nextValue)) {
                    return
                }
            }
        }
}
