/*
 * Renders one row of the group picker as a radio button, selected when the form's groupId equals
 * this group's id, labelled with the group name and groupMeta text.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.pelvovan.app.core.design.PoolRadio
import ru.pelvovan.app.data.remote.Group

/**
 * Строка списка свободных групп: нажатие выбирает группу, повторное нажатие снимает выбор.
 */
class `NewClientScreenKt$NewClientScreen$lambda$2$0$$inlined$items$default$4`(
    private val items: List<Group>,
    private val form: NewClientForm,
    private val viewModel: AdminViewModel
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val item = items[index]
        val selected = form.groupId == item.id
        // The handler is remembered per viewModel and group. It checks the form that editForm
        // passes in, not the captured one, so a second click sets groupId back to null.
        val onClick = remember(viewModel, item) {
            { viewModel.editForm { it.copy(groupId = if (it.groupId == item.id) null else item.id) } }
        }
        PoolRadio(selected, onClick, item.name, groupMeta(item))
    }
}
