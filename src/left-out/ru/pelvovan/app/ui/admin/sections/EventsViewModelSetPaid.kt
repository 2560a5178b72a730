package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.EventMember
import ru.pelvovan.app.data.remote.markEventPaid
import ru.pelvovan.app.data.remote.unmarkEventPaid

/**
 * Отметить/снять оплату за атлета по уже известным мероприятию и участнику.
 */
private suspend fun EventsViewModel.setPaid(paid: Boolean, eventId: String, member: EventMember) {
    // The flag picks the call; either way the member is identified by its athleteId.
    if (paid) api.markEventPaid(eventId, member.athleteId) else api.unmarkEventPaid(eventId, member.athleteId)
}
