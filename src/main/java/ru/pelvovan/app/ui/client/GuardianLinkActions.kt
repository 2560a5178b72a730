/*
 * Bundles share and copy callbacks, each receiving the created invite.
 */
package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.GuardianInviteCreated

class GuardianLinkActions(
    val share: (GuardianInviteCreated) -> Unit,
    val copy: (GuardianInviteCreated) -> Unit,
)
