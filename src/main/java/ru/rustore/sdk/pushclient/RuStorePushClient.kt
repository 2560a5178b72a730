/*
 * Exposes the push SDK as a singleton with a one-shot init and a set of asynchronous calls. Init
 * validates the project id, builds a client config and, under a lock on j, installs a new client
 * in j.x. It then registers an activity lifecycle callback and starts the client's background
 * coroutine. A repeated init in test mode first cancels the previous client's scope and all
 * children of j.y. Token, topic, availability and test-notification calls each create a Task and
 * launch the work on j.y with Dispatchers.IO. They return the Task at once, and the launched block
 * completes it later through its provider.
 */
package ru.rustore.sdk.pushclient

import android.app.Application
import android.content.Context
import com.vk.push.common.AppInfo
import com.vk.push.common.clientid.ClientIdCallback
import com.vk.push.core.ipc.RuStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import ru.rustore.sdk.core.config.RuStoreInternalConfig
import ru.rustore.sdk.core.exception.RuStoreException
import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pushclient.a.e
import ru.rustore.sdk.pushclient.a.h
import ru.rustore.sdk.pushclient.a.i
import ru.rustore.sdk.pushclient.a.j
import ru.rustore.sdk.pushclient.a.m
import ru.rustore.sdk.pushclient.a.p
import ru.rustore.sdk.pushclient.a.q
import ru.rustore.sdk.pushclient.a.s
import ru.rustore.sdk.pushclient.a.x
import ru.rustore.sdk.pushclient.common.addQaInfo
import ru.rustore.sdk.pushclient.common.logger.DefaultLogger
import ru.rustore.sdk.pushclient.common.logger.Logger
import ru.rustore.sdk.pushclient.messaging.model.TestNotificationPayload
import ru.rustore.sdk.pushclient.t.g

object RuStorePushClient {
    
    /**
     * Volatile, so isInitialized on any thread sees the value written by init. It stays false if
     * initVkpnsClient throws, because it is assigned only afterwards.
     */
    @Volatile
    private var initialized = false
    
    
    /**
     * Two tasks are chained here: the inner check task may fail, but the returned task is always
     * completed with success. Callers read Available or Unavailable from the result instead of
     * using a failure listener.
     */
    fun checkPushAvailability(): Task<FeatureAvailabilityResult> {
        val (task, provider) = Task.create<FeatureAvailabilityResult>()
        val (checkTask, checkProvider) = Task.create<Unit>()
        j.y.launch(Dispatchers.IO, block = e(checkProvider, null) as suspend CoroutineScope.() -> Unit)
        checkTask.addOnSuccessListener {
            provider.setTaskSuccessResult(FeatureAvailabilityResult.Available)
        }.addOnFailureListener { innerExc ->
            val exception = innerExc as? RuStoreException ?: RuStoreException(innerExc)
            provider.setTaskSuccessResult(FeatureAvailabilityResult.Unavailable(exception))
        }
        return task
    }
    
    fun deleteToken(): Task<Unit> {
        // This follows the same pattern as the other async calls: the provider goes into the
        // launched block, and the task is returned before that block has run.
        val (task, provider) = Task.create<Unit>()
        j.y.launch(Dispatchers.IO, block = h(provider, null) as suspend CoroutineScope.() -> Unit)
        return task
    }
    
    fun getToken(): Task<String> {
        val (task, provider) = Task.create<String>()
        j.y.launch(Dispatchers.IO, block = i(provider, null) as suspend CoroutineScope.() -> Unit)
        return task
    }
    
    /**
     * Each shorter overload forwards to the full init. It supplies a DefaultLogger tagged
     * "RuStorePushClient", null config, providers and callback, and test mode off.
     */
    fun init(
        application: Application,
        projectId: String
    ) {
        init(
            application = application,
            projectId = projectId,
            logger = DefaultLogger("RuStorePushClient"),
            internalConfig = null,
            providers = null,
            testModeEnabled = false,
            clientIdCallback = null
        )
    }
    
    fun init(
        application: Application,
        projectId: String,
        logger: Logger
    ) {
        init(
            application = application,
            projectId = projectId,
            logger = logger,
            internalConfig = null,
            providers = null,
            testModeEnabled = false,
            clientIdCallback = null
        )
    }
    
    fun init(
        application: Application,
        projectId: String,
        logger: Logger,
        internalConfig: Map<String, Any?>?
    ) {
        init(
            application = application,
            projectId = projectId,
            logger = logger,
            internalConfig = internalConfig,
            providers = null,
            testModeEnabled = false,
            clientIdCallback = null
        )
    }
    
    fun init(
        application: Application,
        projectId: String,
        logger: Logger,
        internalConfig: Map<String, Any?>?,
        providers: List<AppInfo>?
    ) {
        init(
            application = application,
            projectId = projectId,
            logger = logger,
            internalConfig = internalConfig,
            providers = providers,
            testModeEnabled = false,
            clientIdCallback = null
        )
    }
    
    fun init(
        application: Application,
        projectId: String,
        logger: Logger,
        internalConfig: Map<String, Any?>?,
        providers: List<AppInfo>?,
        testModeEnabled: Boolean
    ) {
        init(
            application = application,
            projectId = projectId,
            logger = logger,
            internalConfig = internalConfig,
            providers = providers,
            testModeEnabled = testModeEnabled,
            clientIdCallback = null
        )
    }
    
    fun init(
        application: Application,
        projectId: String,
        logger: Logger,
        internalConfig: Map<String, Any?>?,
        providers: List<AppInfo>?,
        testModeEnabled: Boolean,
        clientIdCallback: ClientIdCallback?
    ) {
        // Outside test mode a second init only logs a warning and changes nothing. With
        // testModeEnabled true it proceeds and rebuilds the client.
        if (initialized && testModeEnabled.not()) {
            logger.warn("RuStorePushClient already initialized")
            return
        }
        
        // Rejects "" or "   " with IllegalStateException before any state is touched, so a failed
        // init leaves the flag false.
        check(projectId.isNotBlank()) { "projectId can't be empty" }
        // Only sdkType is taken from the parsed config. The raw map is passed on separately as
        // qaInfo.
        val internal = RuStoreInternalConfig.create(internalConfig)
        initVkpnsClient(
            application = application,
            projectId = projectId,
            logger = logger,
            providers = providers,
            testModeEnabled = testModeEnabled,
            clientIdCallback = clientIdCallback,
            sdkType = internal.sdkType.value,
            qaInfo = internalConfig
        )
        initialized = true
    }
    
    fun isInitialized(): Boolean {
        return initialized
    }
    
    
    fun sendTestNotification(
        testNotificationPayload: TestNotificationPayload
    ): Task<Unit> {
        // The four payload fields are handed to s.a, and its result is what the launched block
        // receives.
        val data = ru.rustore.sdk.pushclient.s.a(
            testNotificationPayload.title,
            testNotificationPayload.body,
            testNotificationPayload.imgUrl,
            testNotificationPayload.data
        )
        val (task, provider) = Task.create<Unit>()
        j.y.launch(Dispatchers.IO, block = m(null, provider, data) as suspend CoroutineScope.() -> Unit)
        return task
    }
    
    fun subscribeToTopic(
        topic: String
    ): Task<Unit> {
        val (task, provider) = Task.create<Unit>()
        j.y.launch(Dispatchers.IO, block = p(topic, provider, null) as suspend CoroutineScope.() -> Unit)
        return task
    }
    
    fun unsubscribeFromTopic(
        topic: String
    ): Task<Unit> {
        val (task, provider) = Task.create<Unit>()
        j.y.launch(Dispatchers.IO, block = q(topic, provider, null) as suspend CoroutineScope.() -> Unit)
        return task
    }
    
    private fun initVkpnsClient(
        application: Application,
        projectId: String,
        logger: Logger,
        providers: List<AppInfo>?,
        testModeEnabled: Boolean,
        clientIdCallback: ClientIdCallback?,
        sdkType: String,
        qaInfo: Map<String, Any?>?
    ) {
        // Providers default to an empty list when null. The original internalConfig map is
        // attached with addQaInfo after the config is built.
        val clientConfig = x(
            application,
            projectId,
            clientIdCallback,
            logger,
            emptyList(),
            emptyList(),
            null,
            null,
            RuStore.appInfo,
            providers ?: emptyList(),
            testModeEnabled,
            sdkType
        ).addQaInfo(qaInfo)

        // Holding the lock on j makes the check of j.x and its replacement one step, so two
        // concurrent inits cannot both install a client.
        synchronized(j) {
            // When a client already exists and k on the new config is false, the existing client
            // is kept and only a warning is logged through the new config's logger.
            if (j.x != null && !clientConfig.k) {
                clientConfig.d.warn("Client SDK has been already initialized")
            } else {
                if (j.x != null) {
                    // Повторная инициализация: останавливаем работу прежнего клиента
                    val previousClient = j.a()
                    // Cancelling the previous client's scope and its children stops that client's
                    // coroutines, including the job launched at the end of its own init.
                    previousClient.u.cancel()
                    previousClient.u.coroutineContext.cancelChildren()
                    // This also cancels every child still running on j.y. That includes work
                    // launched by earlier getToken, subscribe or other calls.
                    j.y.coroutineContext.cancelChildren()
                }
                // j.x is assigned before j.a() is called below, and z is signalled right after it.
                j.x = j(clientConfig)
                j.z.signalInitialized()
                val clientSdk = j.a()
                val sdkLogger = clientSdk.c_2
                // Обращение к ленивому значению запускает его инициализацию
                clientSdk.k_2.value.a
                sdkLogger.info("Client SDK is initialized. Version: 7.6.1")
                val clientComponents = clientSdk.g.value
                // The lifecycle tracker is built from the same components and registered with null
                // for the six remaining arguments.
                val providerConfig = clientComponents.a_4
                val lifecycleTracker = g(clientComponents)
                providerConfig.a.registerActivityLifecycleCallback(lifecycleTracker, null, null, null, null, null, null)
                // The Job is stored in v. Because it runs in u, the next re-init's cancellation of
                // u stops it.
                clientSdk.v = clientSdk.u.launch(block = s(clientSdk, null) as suspend CoroutineScope.() -> Unit)
            }
        }
    }
    
    @Deprecated(
        message = "Use checkPushAvailability() without arguments",
        replaceWith = ReplaceWith(
            expression = "RuStorePushClient.checkPushAvailability()",
            imports = [
                "ru.rustore.sdk.pushclient.RuStorePushClient"
            ]
        ),
        level = DeprecationLevel.WARNING
    )
    /**
     * The context parameter is ignored. This overload only delegates, and the suppression silences
     * the unused-parameter warning.
     */
    @Suppress(names = ["UNUSED_PARAMETER"])
    fun checkPushAvailability(context: Context): Task<FeatureAvailabilityResult> {
        return checkPushAvailability()
    }
    

}
