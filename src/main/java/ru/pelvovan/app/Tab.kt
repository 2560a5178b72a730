/*
 * Holds a tab's title, drawable icon, two boolean flags that default to false, and its composable
 * content.
 */
package ru.pelvovan.app

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.DrawableResource

internal class Tab(
    val title: String,
    val icon: DrawableResource,
    val profile: Boolean = false,
    val inbox: Boolean = false,
    val content: @Composable () -> Unit,
)
