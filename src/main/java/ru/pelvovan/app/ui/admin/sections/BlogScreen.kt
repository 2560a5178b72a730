/*
 * Shows the blog section: a header with a news/articles switch, then the chosen part. The tab is
 * kept as an enum name in saveable state. The settings view model's state feeds only the articles
 * part and its toast.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader

const val BLOG_TITLE = "Блог"

/** Раздел «Блог»: под-вкладки «Новости» и «Статьи». */
@Composable
fun BlogScreen(
    onBack: () -> Unit,
    startPart: BlogPart = BlogPart.News,
    ) {
    val pool = LocalPool.current
    val vm = viewModel { PoolSettingsViewModel(pool.api) }
    val state by vm.state.collectAsStateWithLifecycle()
    // Holds the enum name as a String so that rememberSaveable can restore it.
    var tab by rememberSaveable { mutableStateOf(startPart.name)  }
    // If the saved name matches no entry, it falls back to News.
    val currentTab = BlogPart.entries.firstOrNull { it.name == tab } ?: BlogPart.News
    // Runs on first composition and again on each tab change, which clears any leftover error.
    LaunchedEffect(tab) { vm.clearError() }
    // The header is handed to each part as a composable slot instead of being drawn here.
    val header: @Composable () -> Unit = {
        ScreenHeader(title = BLOG_TITLE, subtitle = "новости и статьи на сайте клуба", onBack = onBack)
        PoolSegment(
            items = BlogPart.entries,
            selected = currentTab,
            label = { it.title },
            onSelect = { tab = it.name },
        )
        Spacer(Modifier.height(14.dp))
    }
    Box(Modifier.fillMaxSize()) {
        when (currentTab) {
            BlogPart.News -> BlogNewsPart(header, onBack)
            BlogPart.Articles -> BlogArticlesPart(state, vm, header)
        }
        // The toast is drawn over the part in the same Box, and only on Articles.
        if (currentTab == BlogPart.Articles) {
            PoolToastHost(message = state.message, onDismiss = vm::clearMessage)
        }
    }
}
