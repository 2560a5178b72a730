package ru.pelvovan.app.ui.common

import ru.pelvovan.app.data.remote.GroupChatInfo
import ru.pelvovan.app.data.remote.GroupChatItem
import ru.pelvovan.app.data.remote.GroupChatMessage

/**
 * Состояние вкладки «Беседы»: список бесед, [openId] открытой беседы,
 * [info]/[feed] — сведения и лента открытой беседы.
 */
data class GroupChatState(
    val groups: List<GroupChatItem> = emptyList(),
    val groupsLoaded: Boolean = false,
    /** Ошибка загрузки списка бесед. */
    val groupsError: String? = null,
    /** Сколько получателей у рассылки всем. */
    val sentToAll: Int? = null,
    val openId: String? = null,
    val info: GroupChatInfo? = null,
    val feed: List<GroupChatMessage> = emptyList(),
    val feedLoading: Boolean = false,
    val feedError: String? = null,
    val sending: Boolean = false,
    /** Флажок «сообщение отправлено». */
    val sent: Boolean = false,
    val error: String? = null,
)
