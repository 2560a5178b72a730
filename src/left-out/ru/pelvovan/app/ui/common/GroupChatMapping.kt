/*
 * Converts chat message records into GroupMessage values for display, deciding whether the author
 * is the given user and filling in name, initials and date. ChatMessage takes other authors' names
 * from its attached user, while LatestChatMessage has no such record, so other authors get a
 * generic label.
 */
package ru.pelvovan.app.ui.common

import ru.pelvovan.app.core.design.formatDate

/**
 * Negative ids show (-id) / 1000 as text instead of like.date; id -45_000 gives "45".
 */
internal fun ChatMessage.displayDate(): String =
    if (id < 0) {
        "${(-id) / 1_000}"
    } else {
        formatDate(like.date)
    }

internal fun ChatMessage.toGroupMessage(me: User?): GroupMessage {
    // With no current user, isMine holds only when authorId is null too.
    val isMine = authorId == me?.id
    return GroupMessage(
        id = id,
        postId = postId,
        authorId = authorId,
        name = if (isMine) me?.name ?: "Вы" else user?.name.orEmpty(),
        initials = if (isMine) me?.firstName?.take(1).orEmpty() else user?.firstName?.take(1).orEmpty(),
        date = displayDate(),
        text = text,
        isMine = isMine,
        messageType = messageType,
        eventData = eventData,
    )
}

internal fun LatestChatMessage.toGroupMessage(me: User?): GroupMessage {
    val isMine = authorId == me?.id
    // Other authors are shown as "Пользователь" plus authorId, and initials are always "П". The
    // date goes straight to formatDate, without the negative-id rule of displayDate.
    return GroupMessage(
        id = id,
        postId = postId,
        authorId = authorId,
        name = if (isMine) me?.name ?: "Вы" else "Пользователь $authorId",
        initials = "П",
        date = formatDate(date),
        text = text,
        isMine = isMine,
        messageType = messageType,
        eventData = eventData,
    )
}
