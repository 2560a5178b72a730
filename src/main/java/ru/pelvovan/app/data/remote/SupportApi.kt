package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody

/** Максимум вложений в одном сообщении поддержки. */
const val SUPPORT_MAX_FILES: Int = 6

/** Подпись сообщений поддержки. */
const val SUPPORT_SIGNATURE: String = "Техподдержка"

/** Страница чата с поддержкой. */
internal suspend fun ApiService.supportChat(): SupportPage =
    client.get("chat/support").body()

/** Задать вопрос в поддержку. [attachmentIds] — id вложений: одно уходит в attachmentId,
 *  несколько — в attachmentIds. */
internal suspend fun ApiService.supportAsk(
    text: String,
    attachmentIds: List<String> = emptyList(),
): ChatActionResponse =
    client.post("chat/support") {
        // The body is chosen by attachment count, and no case sets both attachmentId and
        // attachmentIds.
        setBody(
            when (attachmentIds.size) {
                // With no attachments, neither attachment field is set, so only text is sent.
                0 -> SupportAskRequest(text = text)
                // Exactly one id goes in the singular attachmentId field rather than a one-element
                // list, so this request shape differs from the multi-attachment case.
                1 -> SupportAskRequest(text = text, attachmentId = attachmentIds[0])
                else -> SupportAskRequest(text = text, attachmentIds = attachmentIds)
            },
        )
    }.body()

/** Непрочитанное в поддержке. */
internal suspend fun ApiService.supportUnread(): SupportUnread =
    client.get("chat/support/unread").body()

/** Список тредов поддержки. */
internal suspend fun ApiService.supportThreads(): SupportThreadList =
    client.get("chat/support/threads").body()

/** Кому можно написать в поддержку. */
internal suspend fun ApiService.supportRecipients(): SupportRecipients =
    client.get("chat/support/recipients").body()

/** Открыть диалог с поддержкой по [request]. */
internal suspend fun ApiService.supportWrite(request: SupportWriteRequest): SupportWriteAnswer =
    client.post("chat/support/write") {
        setBody(request)
    }.body()

/** Ожидающие обращения в поддержку. */
internal suspend fun ApiService.supportWaiting(): SupportWaiting =
    client.get("chat/support/waiting").body()

/** Тред поддержки клиента [clientId]. */
internal suspend fun ApiService.supportThread(clientId: String): SupportThreadPage =
    client.get("chat/support/$clientId").body()

/** Ответ в тред клиента [clientId]. Пустой список [attachmentIds] не отправляется. */
internal suspend fun ApiService.supportReply(
    clientId: String,
    text: String,
    attachmentIds: List<String> = emptyList(),
): ChatActionResponse =
    client.post("chat/support/$clientId") {
        // An empty list becomes null, so a reply without attachments carries null instead of an
        // empty list. Unlike supportAsk, a single id still goes in the list field.
        setBody(SupportReplyRequest(text = text, attachmentIds = attachmentIds.takeIf { it.isNotEmpty() }))
    }.body()

/** Сменить статус треда клиента [clientId]. */
internal suspend fun ApiService.supportSetStatus(
    clientId: String,
    status: String,
): SupportStatusResponse =
    client.post("chat/support/$clientId/status") {
        // The status string is sent as given, with no check of its value here.
        setBody(SupportStatusRequest(status = status))
    }.body()

/** Переслать тред клиента [clientId]. */
internal suspend fun ApiService.supportForward(clientId: String): SupportForwardResponse =
    client.post("chat/support/$clientId/forward").body()
