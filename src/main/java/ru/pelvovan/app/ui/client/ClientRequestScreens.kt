package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** Экран записи клиента: без формы записи — список анкет опекунов, иначе — форма записи
 *  с выбором направления из групп. */

@Composable
internal fun ClientSignupScreen(viewModel: ClientViewModel) {
    val ui by viewModel.state.collectAsStateWithLifecycle()
    val s = ui.signup
    if (s == null) {
        // Формы записи нет — показываем анкеты опекунов; отмечаем, есть ли среди них неистёкшие.
        val g = ui.guardians
        // Missing guardian data counts as an empty list, so anyActive is false.
        val askedList = g?.asked ?: emptyList()
        val anyActive = askedList.any { !it.expired }
        LazyColumn(Modifier.fillMaxWidth()) { guardianSignupView(askedList, viewModel, anyActive, ui) }
        // Returning here means the direction state below is only remembered while a form exists.
        return
    }
    // Выбранное направление сбрасывается при смене года формы.
    var selDir by remember(s.year) { mutableStateOf<String?>(null) }
    // Направление выводится из групп формы; если направление единственное, оно выбрано по умолчанию.
    val dirs = signupDirections(s.groups)
    // With several directions and nothing picked, dir stays null; a user's pick always overrides
    // the single-direction default.
    val dir = selDir ?: dirs.singleOrNull()?.key
    LazyColumn(Modifier.fillMaxWidth()) { signupForm(s, dirs, dir, viewModel, ui) { selDir = it } }
}

/**
 * Each pair maps a direction key to its display label.
 */
private val SIGNUP_DIRECTIONS = listOf(
    "classic" to "Классическое плавание",
    "fins" to "Плавание в ластах",
    "sync" to "Синхронное плавание",
    "preschool" to "Дошкольники",
    "aqua" to "Аква",
)
