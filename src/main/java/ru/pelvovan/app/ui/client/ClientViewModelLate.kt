package ru.pelvovan.app.ui.client

import java.util.Locale
import java.util.concurrent.CancellationException
import ru.pelvovan.app.data.remote.Visit
import ru.pelvovan.app.data.remote.WarnRequest
import ru.pelvovan.app.data.remote.userMessage

/** «Опаздываю» — тренер увидит, что ребёнок придёт не вовремя. */
suspend fun ClientViewModel.late(minutes: Int, visit: Visit): String {
    val head = "Тренер предупреждён: опоздаете на $minutes мин."
    // Посещение отмечено «Не придёт»: сначала снимаем отметку, при этом может списаться восстановление по справке.
    if (visit.status == "canceled") {
        val w = api.unwarn(visit.bookingId)
        val note = if (w.makeupRevoked) " Восстановление по справке, вернувшееся за этот пропуск, снова снято с баланса." else ""
        // Предупреждение пишем отдельно: его сбой не должен скрыть, что отметка уже снята.
        try {
            api.warn(visit.bookingId, WarnRequest("late", minutes))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not reported as a failed warning.
            throw e
        } catch (e: Exception) {
            // The first letter is lowercased and trailing dots are dropped so the detail fits
            // mid-sentence.
            val detail = e.userMessage().let { m -> m.replaceFirstChar { it.lowercase(Locale.ROOT) } }.trimEnd('.')
            // Throws IllegalStateException and keeps the revoked-makeup note so the caller still
            // sees it.
            error("«Не придёт» снято, ребёнок снова записан, а об опоздании сообщить не вышло: $detail.$note")
        }
        return head + note
    }
    api.warn(visit.bookingId, WarnRequest("late", minutes))
    return head
}
