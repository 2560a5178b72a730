/*
 * Pairs the report lines with a separate list of warnings.
 */
package ru.pelvovan.app.ui.client

data class DocumentsSavedReport(
    val lines: List<String>,
    val warnings: List<String>,
)
