package ru.pelvovan.app.ui.admin.sections

// Выполняет сохранение и возвращает заданный результат.
private suspend fun saveThenDone(call: suspend () -> Unit, done: String): String {
    // If call throws, done is never returned and the exception propagates.
    call()
    return done
}
