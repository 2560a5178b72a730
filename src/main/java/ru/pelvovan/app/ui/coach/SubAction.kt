/*
 * Marks a Substitution as declined, hidden or taken back, so callers can branch on the action with
 * when.
 */
package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.data.remote.Substitution

/** Outcome of an inline substitution action. */
internal sealed interface SubAction {
    /**
     * Each case carries the substitution, so it can be read without matching the case.
     */
    val sub: Substitution

    data class Decline(override val sub: Substitution) : SubAction

    data class Hide(override val sub: Substitution) : SubAction

    data class TakeBack(override val sub: Substitution) : SubAction
}
