// Stand-in for the RuStore SDK core (ru.rustore.sdk:core), which is not served: a task that already holds
// its result, with the blocking await the app calls.
package ru.rustore.sdk.core.tasks

import java.util.concurrent.TimeUnit

class Task<T>(private val result: Result<T>) {
    fun await(timeout: Long, unit: TimeUnit): T = result.getOrThrow()
}
