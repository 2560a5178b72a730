/*
 * Click handler for one roster row in one session that records the athlete and asks the view model
 * to open a chat tied to this session.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState

import ru.pelvovan.app.data.remote.RosterEntry
import ru.pelvovan.app.data.remote.Session

/** Запоминает ученика и открывает с ним переписку из этого занятия. */
internal class ChatWithAction(private val entry: RosterEntry, private val viewModel: CoachViewModel, private val session: Session, private val chatWith: MutableState<RosterEntry?>) : () -> Unit {
    override fun invoke() {
        // Runs before the view model call, so the entry is handed over first.
        setChatWith( chatWith, entry )
        // Arguments are positional: athlete id, full name, group name, null, then the session id.
        viewModel.openChatWith(
            entry.athleteId,
            entry.fullName,
            session.groupName,
            null,
            session.id,
        )
    }
}
