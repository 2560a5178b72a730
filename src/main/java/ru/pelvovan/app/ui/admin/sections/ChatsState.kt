package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.ChatCoachTarget
import ru.pelvovan.app.data.remote.ChatMessage
import ru.pelvovan.app.data.remote.ChatSearchHit
import ru.pelvovan.app.data.remote.ChatStaffThread
import ru.pelvovan.app.data.remote.ChatThread
import ru.pelvovan.app.ui.common.TeamRoom

/**
 * Screen state for the admin chats section, with client threads and staff threads kept in parallel
 * fields (open/staffOpen, messages/staffMessages and so on). Only loading defaults to true, so a
 * fresh state shows loading before any threads exist. The results of the two searches are stored
 * alongside the query they belong to (hitsFor, foundFor), so they can be checked against the
 * current textQuery or query. Equality compares every field, including the lists.
 */
data class ChatsState(
    val textQuery: String = "",
    val hits: List<ChatSearchHit> = emptyList(),
    /** Запрос, которому принадлежат [hits]. */
    val hitsFor: String = "",
    val hitsLoading: Boolean = false,
    val hitsError: String? = null,
    /** Нажатая отдельная запись результата текстового поиска. */
    val hitId: String? = null,
    val loading: Boolean = true,
    val threads: List<ChatThread> = emptyList(),
    /** Запрос поиска по имени. */
    val query: String = "",
    val others: List<ChatThread> = emptyList(),
    /** Id чатов, найденных текстовым поиском. */
    val foundIds: Set<String> = emptySet(),
    /** Запрос, которому принадлежат [foundIds]. */
    val foundFor: String = "",
    val searching: Boolean = false,
    val open: ChatThread? = null,
    val messages: List<ChatMessage> = emptyList(),
    val threadLoading: Boolean = false,
    /** Загрузка истории упала. */
    val threadFailed: Boolean = false,
    /** История треда очищена. */
    val threadCleared: Boolean = false,
    val sending: Boolean = false,
    /** Сообщение отправлено. */
    val sent: Boolean = false,
    /** Идёт передача в поддержку. */
    val toSupportBusy: Boolean = false,
    /** id треда, который передали в поддержку. */
    val toSupportDone: String? = null,
    /** Тренеры, доступные из треда. */
    val threadCoaches: List<ChatCoachTarget> = emptyList(),
    /** Дети треда. */
    val threadKids: List<ChatCoachTarget> = emptyList(),
    val staffLoading: Boolean = false,
    val staffLoaded: Boolean = false,
    val staffThreads: List<ChatStaffThread> = emptyList(),
    val staffOthers: List<ChatStaffThread> = emptyList(),
    val staffFailed: Boolean = false,
    val staffOpen: ChatStaffThread? = null,
    val staffMessages: List<ChatMessage> = emptyList(),
    val staffThreadLoading: Boolean = false,
    val staffThreadFailed: Boolean = false,
    val staffThreadCleared: Boolean = false,
    /** Сколько тренеров ждут. */
    val staffWaiting: Int = 0,
    val staffSending: Boolean = false,
    val staffSent: Boolean = false,
    val staffError: String? = null,
    val team: TeamRoom = TeamRoom(),
    /** Открытый файл вложения. */
    val viewing: ViewedFile? = null,
    val message: String? = null,
    val error: String? = null,
    val cleared: Boolean = false,
)
