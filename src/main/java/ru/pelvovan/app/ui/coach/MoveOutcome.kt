package ru.pelvovan.app.ui.coach

/** Итог перевода ребёнка в другую группу: переведён или почему нет. */
sealed interface MoveOutcome {
    data object Done : MoveOutcome
    /** Не получилось; [text] — что сказать тренеру. */
    data class Failed(val text: String) : MoveOutcome
    /** В группе нет мест — можно поменять наполняемость. */
    data class Full(val text: String) : MoveOutcome
    /** Не по возрасту — можно перевести всё равно. */
    data class Age(val text: String) : MoveOutcome
}
