/*
 * Pairs a message text with its SaunaBusyDetails, and has no serialization annotation.
 */
package ru.pelvovan.app.data.remote

data class SaunaBusyAsk(val message: String, val details: SaunaBusyDetails)
