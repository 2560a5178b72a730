/*
 * A singleton function object that hands each string to programLabel and returns its result.
 */
package ru.pelvovan.app.ui.client

object ProgramLabelFunction : (String) -> String {
    override fun invoke(p1: String): String = programLabel(p1)
}
