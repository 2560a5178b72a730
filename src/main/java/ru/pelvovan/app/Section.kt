package ru.pelvovan.app

import androidx.compose.runtime.Composable

import org.jetbrains.compose.resources.DrawableResource

/**
 * Раздел, куда можно уйти со страницы: заголовок, иконка, счётчик для чипа и экран.
 */
class Section(
    val title: String, val icon: DrawableResource,
    val badge: Int = 0,
    /** Что сделать при открытии раздела. */
    val onOpen: () -> Unit = {},
    /** Куда вернуться из раздела. */
    val backTo: Section? = null,
    /** Подтянуть свежие счётчики прямо сейчас. */
    val poll: (() -> Unit)? = null,
    /** Экран раздела; получает действие возврата. */
    val content: @Composable (() -> Unit) -> Unit,
) {
    /** Копия с подставленным возвратом — для захода из другого раздела. */
    fun returningTo(parent: Section): Section =
        Section(title, icon, badge, onOpen, parent, poll, content)
}
