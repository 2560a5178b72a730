package ru.pelvovan.app.ui.client

import androidx.compose.runtime.Composable
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.data.remote.Athlete

/** Предупреждение перед выдачей доступа: номер телефона не проверяется. */
const val GuardianAskCaution = "Дайте доступ, только если узнаёте этого человека: номер телефона бассейн не проверяет."

/** Пометка «второй родитель» под именем спортсмена. */
@Composable
fun GuardedNote(athlete: Athlete) {
    // A null or blank main parent name counts as absent, so the note stops after the first
    // sentence.
    val guard = athlete.mainParent?.takeIf { it.isNotBlank() }
    NoteText("Вы — второй родитель" + (if (guard != null) ". Основной: $guard" else ""), Cyan700)
}
