package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.GuardianInviteCreated

/**
 * Callbacks for a created guardian invite: one shares it, the other copies it.
 */
internal class GuardianLinkActions(
    val share: (GuardianInviteCreated) -> Unit,
    val copy: (GuardianInviteCreated) -> Unit,
)
