package ru.pelvovan.app

/** Чем закончилось сохранение. */
enum class SaveOutcome {
    /**
     * Any exhaustive when over this enum must change if a value is added.
     */
    Saved,
    Shared,
    Failed,
}
