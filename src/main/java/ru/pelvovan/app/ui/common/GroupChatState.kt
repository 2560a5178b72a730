package ru.pelvovan.app.ui.common

import ru.pelvovan.app.data.remote.GroupChatInfo
import ru.pelvovan.app.data.remote.GroupChatItem
import ru.pelvovan.app.data.remote.GroupChatMessage

/**
 * Состояние вкладки «Беседы»: список бесед, [openId] открытой беседы,
 * [openGroup]/[openItems] — сведения и лента открытой беседы.
 */
data class GroupChatState(
    val groups: List<GroupChatItem> = emptyList(),
    val listLoaded: Boolean = false,
    /** Ошибка загрузки списка бесед. */
    val listError: String? = null,
    /** Сколько получателей у рассылки всем. */
    val sentToAllCount: Int? = null,
    val openId: String? = null,
    val openGroup: GroupChatInfo? = null,
    val openItems: List<GroupChatMessage> = emptyList(),
    val openLoading: Boolean = false,
    val feedError: String? = null,
    val sending: Boolean = false,
    /** Флажок «сообщение отправлено». */
    val sendOk: Boolean = false,
    val sendError: String? = null,
)
