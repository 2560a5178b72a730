/*
 * Provides an admin dialog for finding and picking a parent client, plus helpers that turn clients
 * and family members into display text. The dialog keeps its query, results, loading flag, error
 * and selection in remembered state. Each edit to the query restarts a debounced search coroutine
 * that refills the result list. Rows are drawn with clientTitle, the phone, the client's athletes
 * and familyNote. The confirm button passes the selected row to onPick, while cancel or dismiss
 * calls onClose.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.delay

import java.util.concurrent.CancellationException

import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.ClientRow
import ru.pelvovan.app.data.remote.FamilyMember
import ru.pelvovan.app.data.remote.userMessage

/** How a parent reads in a list: their name, or their phone when they have none. */
fun clientTitle(client: ClientRow): String {
    // Blank parts are dropped so a missing name adds no stray space: last name "Ivanova" with a
    // blank first name gives just "Ivanova".
    val name = listOfNotNull(client.lastName, client.firstName)
        .filter { it.isNotBlank() }
        .joinToString(" ")
    // When both name parts are null or blank, the formatted phone is shown instead.
    return name.ifBlank { formatPhone(client.phone) }
}

/** How a family member reads: their name, or their phone when the name is blank. */
fun memberTitle(member: FamilyMember): String =
    member.name?.takeIf { it.isNotBlank() } ?: formatPhone(member.phone)

/** One row's sub-line: a family this parent already belongs to, by the names in it. */
fun familyNote(family: List<FamilyMember>): String? {
    // Returning null lets the caller skip the sub-line completely, not draw an empty one.
    if (family.isEmpty()) return null
    // Two members give the prefix followed by both titles, separated by a comma.
    return family.joinToString(", ", prefix = "одна семья с ") { memberTitle(it) }
}

@Composable
fun ClientPickDialog(
    title: String,
    hint: String,
    action: String,
    /** Id of a client left out of the search results. */
    exclude: String?,
    search: suspend (String) -> List<ClientRow>,
    onPick: (ClientRow) -> Unit,
    onClose: () -> Unit,
) {
    // These values survive recomposition. Only picked is read by the confirm button, so it decides
    // whether anything can be chosen.
    var query by remember { mutableStateOf("") }
    var found by remember { mutableStateOf<List<ClientRow>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf<String?>(null) }
    var picked by remember { mutableStateOf<ClientRow?>(null) }

    // Restarts on every query change, so the pause lets typing settle before a search.
    LaunchedEffect(query) {
        val q = query.trim()
        // Trimming runs first, so " a " counts as one character. A short query clears the results
        // and the selection, so a stale pick can't be confirmed after the field is emptied.
        if (q.length < 2) {
            found = emptyList()
            picked = null
            loading = false
            failed = null
            return@LaunchedEffect
        }
        loading = true
        // Loading is set before the pause, so the spinner covers the wait. Typing during the pause
        // cancels this run, so only a query left unchanged for 300 ms reaches search.
        delay(300)
        try {
            // The excluded client is filtered out after the search returns, so the list can't
            // offer it.
            found = search(q).filter { it.id != exclude }
            // A pick survives a new search only if the same id is still in the results. Otherwise
            // the confirm button turns off.
            if (found.none { it.id == picked?.id }) picked = null
            failed = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On failure the previous results are kept and the message is shown above them.
            failed = e.userMessage()
        }
        loading = false
    }

    PoolDialog(
        title = title,
        onDismiss = onClose,
        actions = {
            PoolButton("Отмена", onClick = onClose, variant = PoolButtonVariant.Secondary)
            PoolButton(
                action,
                onClick = { picked?.let(onPick) },
                enabled = picked != null,
            )
        },
    ) {
        Text(text = hint, color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)

        Spacer(Modifier.height(10.dp))
        PoolField(
            value = query,
            onValueChange = { query = it },
            label = "Фамилия или телефон родителя",
        )

        Spacer(Modifier.height(6.dp))
        Column(
            Modifier
                .heightIn(max = 300.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            when {
                // The spinner replaces the list only when there is nothing to show yet. During a
                // later search the old rows stay visible. An error is checked before the
                // short-query note.
                loading && found.isEmpty() -> Loading()

                failed != null -> Note(failed!!)

                query.trim().length < 2 -> Note("Наберите хотя бы две буквы или цифры")

                found.isEmpty() -> Note("Никого не нашлось")
            }
            // Rows are drawn after any status note, so an error can appear above earlier results.
            found.forEach { row ->
                val selected = picked?.id == row.id
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(if (selected) Cyan700.copy(alpha = 0.08f) else Ink.copy(alpha = 0f))
                        .clickable { picked = row }
                        .padding(horizontal = 6.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            clientTitle(row),
                            color = Ink,
                            fontSize = 15.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            lineHeight = 20.sp,
                        )
                        // Phone, then the client's athletes when there are any.
                        val detail = listOf(
                            formatPhone(row.phone),
                            row.athletes?.takeIf { it.isNotEmpty() }
                                ?.joinToString(", ") { it.name },
                        ).filterNotNull().joinToString(" · ")
                        // This line reads, for example, the phone, then " · ", then "Petya,
                        // Masha". Without athletes it shows just the phone.
                        Text(detail, color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
                        // The family this parent already belongs to, if any.
                        familyNote(row.family)?.let { note ->
                            Text(note, color = Cyan700, fontSize = 13.sp, lineHeight = 17.sp)
                        }
                    }
                    if (selected) {
                        Spacer(Modifier.width(8.dp))
                        Text("выбран", color = Cyan700, fontSize = 12.5.sp, lineHeight = 16.sp)
                    }
                }
            }
        }
    }
}

/**
 * Gives every status message in the result area the same muted, padded style.
 */
@Composable
private fun Note(text: String) {
    Text(
        text,
        color = Neutral700,
        fontSize = 14.sp,
        lineHeight = 19.sp,
        modifier = Modifier.padding(vertical = 6.dp),
    )
}
