package ru.pelvovan.app.data.local

import ru.pelvovan.app.data.remote.MarkResponse

/** Исход попытки сохранить отметку. */
sealed interface MarkOutcome {
    /** Дошло до сервера. */
    data class Sent(val response: MarkResponse) : MarkOutcome

    /** Отметку не приняли; [why] — причина. */
    data class Refused(val why: String) : MarkOutcome

    /** Отметка положена в очередь. */
    data object Queued : MarkOutcome
}
