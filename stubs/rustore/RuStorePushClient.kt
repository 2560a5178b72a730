// Stand-in for the RuStore push SDK (ru.rustore.sdk:pushclient), which is not served: only the members
// the app calls. Push is never available here and no token is given.
package ru.rustore.sdk.pushclient

import android.app.Application
import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException

object RuStorePushClient {
    fun init(application: Application, projectId: String) {}

    fun checkPushAvailability(): Task<FeatureAvailabilityResult> = Task(Result.success(FeatureAvailabilityResult.Unavailable))

    fun getToken(): Task<String> = Task(Result.failure(RuStorePushClientException.HostAppNotInstalledException()))
}
