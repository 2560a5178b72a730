/*
 * Loads recognized statement data for one day, or null on any failure.
 */
package ru.pelvovan.app.data.remote

internal suspend fun recognizedAsync(service: ApiService, recognizedDay: String): MoneyRecognized? = runCatching { service.recognizedFromStatement(recognizedDay) }.getOrNull()
