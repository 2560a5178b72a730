/*
 * Holds, as one immutable value, what the support UI shows: the thread list and waiting total, the
 * open thread with its messages, client and status, and the progress and errors of sending and
 * writing.
 */
package ru.pelvovan.app.ui.support

import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.ChatMessage
import ru.pelvovan.app.data.remote.SupportClient
import ru.pelvovan.app.data.remote.SupportRecipients
import ru.pelvovan.app.data.remote.SupportThread
import ru.pelvovan.app.data.remote.SupportThreadStatus

/**
 * Every field has a default, so SupportState() begins with loading true, empty lists, false flags
 * and null elsewhere; as a data class, copy changes only the named fields.
 */
data class SupportState(val loading: Boolean = true, val threads: List<SupportThread> = emptyList(),
                        val waitingTotal: Int = 0, val error: String? = null,
                        val open: SupportThread? = null, val messages: List<ChatMessage> = emptyList(),
                        val client: SupportClient? = null, val threadStatus: SupportThreadStatus? = null,
                        val statusBusy: Boolean = false, val threadLoading: Boolean = false,
                        val threadError: String? = null, val sending: Boolean = false, val sent: Boolean = false,
                        val viewing: ViewedFile? = null, val message: String? = null,
                        val recipients: SupportRecipients? = null, val writing: Boolean = false,
                        val writeError: String? = null, val written: Boolean = false)
