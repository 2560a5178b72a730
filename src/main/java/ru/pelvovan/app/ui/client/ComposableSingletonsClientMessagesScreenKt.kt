/*
 * Holds two fixed composable lambdas for the client messages screen: a 4 dp spacer usable as lazy
 * list item content, and a 22 dp paperclip icon tinted Ink.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_paperclip

public object ComposableSingletonsClientMessagesScreenKt {
    internal val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(4.dp))
    }

    /**
     * The Russian text is the icon's content description for accessibility services and means
     * "attach file".
     */
    internal val attachIcon: @Composable () -> Unit = {
        Icon(
            painterResource(Res.drawable.ic_paperclip),
            "Приложить файл",
            Modifier.size(22.dp),
            Ink,
        )
    }
}
