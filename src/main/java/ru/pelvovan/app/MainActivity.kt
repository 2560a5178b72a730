package ru.pelvovan.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import ru.pelvovan.app.core.design.PoolTheme
import ru.pelvovan.app.ui.client.PushTap

/** Единственная активити: тема, контейнер в дереве композиции и корень приложения. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        offerPushTap(intent)
        val container = (application as App).container
        setContent {
            PoolTheme {
                CompositionLocalProvider(LocalPool provides container) { PoolApp() }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        offerPushTap(intent)
    }

    /** Тап по пушу: данные уведомления лежат в extras (см. showPoolPush). */
    private fun offerPushTap(intent: Intent?) {
        val extras = intent?.extras ?: return
        PushTap.offer(
            type = extras.getString("type"),
            date = extras.getString("date"),
            sessionId = extras.getString("sessionId"),
            reviewId = extras.getString("reviewId"),
            notificationId = extras.getString("notificationId")?.toLongOrNull(),
        )
    }
}
