/*
 * Provides fixed composable lambdas for item content in the events screen's lazy lists: loading
 * indicators, EmptyState blocks and 24 dp spacers. Each val is created once, when the object
 * initializes, and the same instance is reused afterwards. Participant-list items are separate
 * vals even where their body matches an events-list item, so either can be changed without
 * affecting the other.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Loading

// Shared item contents for the lazy lists of the events screen and its participant list.
object ComposableSingletonsAdminEventsScreenKt {
    /**
     * This only shows Loading and does not take any list state.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Loading()
    }

    /**
     * The two fixed strings are a short heading and a longer hint. The text does not depend on how
     * many items exist.
     */
    internal val noEventsItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            "\u041c\u0435\u0440\u043e\u043f\u0440\u0438\u044f\u0442\u0438\u0439 \u043f\u043e\u043a\u0430 \u043d\u0435\u0442",
            "\u0417\u0430\u0432\u0435\u0434\u0438\u0442\u0435 \u043f\u0435\u0440\u0432\u043e\u0435 \u2014 \u043a\u043d\u043e\u043f\u043a\u0430 \u00ab+ \u041c\u0435\u0440\u043e\u043f\u0440\u0438\u044f\u0442\u0438\u0435\u00bb \u0432\u0432\u0435\u0440\u0445\u0443."
        )
    }

    /**
     * This adds 24 dp of blank height at the bottom and draws nothing.
     */
    internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    /**
     * The body is identical to loadingItem but kept separate, so the participant list can change
     * its loader on its own.
     */
    internal val participantsLoadingItem: @Composable LazyItemScope.() -> Unit = {
        Loading()
    }

    /**
     * This has a heading and a hint, like noEventsItem, with its own fixed wording.
     */
    internal val noParticipantsItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            "\u041f\u043e\u043a\u0430 \u043d\u0438\u043a\u0442\u043e \u043d\u0435 \u0437\u0430\u043f\u0438\u0441\u0430\u043d",
            "\u0420\u043e\u0434\u0438\u0442\u0435\u043b\u044c \u0437\u0430\u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0441\u0430\u043c \u0438\u0437 \u043a\u0430\u0431\u0438\u043d\u0435\u0442\u0430 \u2014 \u0438\u043b\u0438 \u0437\u0430\u043f\u0438\u0448\u0438\u0442\u0435 \u0432\u044b."
        )
    }

    /**
     * It is kept apart from noParticipantsItem with its own two strings, so the two empty cases
     * can read differently.
     */
    internal val noSearchResultsItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            "\u041d\u0438\u043a\u043e\u0433\u043e \u043d\u0435 \u043d\u0430\u0448\u043b\u043e\u0441\u044c",
            "\u0421\u0440\u0435\u0434\u0438 \u0437\u0430\u043f\u0438\u0441\u0430\u043d\u043d\u044b\u0445 \u043d\u0435\u0442 \u0440\u0435\u0431\u0451\u043d\u043a\u0430 \u0441 \u0442\u0430\u043a\u043e\u0439 \u0444\u0430\u043c\u0438\u043b\u0438\u0435\u0439."
        )
    }

    /**
     * The height matches bottomSpacerItem, but changing one of them does not change the other.
     */
    internal val participantsBottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
}
