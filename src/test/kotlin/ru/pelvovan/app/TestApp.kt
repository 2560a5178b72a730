package ru.pelvovan.app

import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp
import org.jetbrains.compose.resources.AndroidContextProvider
import org.robolectric.Robolectric
import ru.pelvovan.backend.PoolBackend

/** The stand-in backend, one per Robolectric sandbox; each test starts from its seed. */
val backend: PoolBackend by lazy { PoolBackend() }

/**
 * Robolectric takes this in place of App (same package, "Test" prefix): it does what the
 * device would do before App.onCreate (WorkManager, Firebase and the resources' providers) and points
 * the app at the stand-in backend.
 */
class TestApp : App() {
    override fun onCreate() {
        backend.reset()
        BuildSettings.useServer(backend.baseUrl)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        FirebaseApp.initializeApp(this)
        Robolectric.setupContentProvider(AndroidContextProvider::class.java, "$packageName.resources.AndroidContextProvider")
        super.onCreate()
    }
}
