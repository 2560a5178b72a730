/*
 * Fetches the pay matrix for from and lets any failure reach the caller.
 */
package ru.pelvovan.app.data.remote

internal suspend fun matrixAsync(service: ApiService, from: String): MoneyMatrix = service.payMatrix(from)
