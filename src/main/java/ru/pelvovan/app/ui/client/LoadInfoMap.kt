package ru.pelvovan.app.ui.client

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import ru.pelvovan.app.data.remote.Athlete

/**
 * Loads each athlete's info concurrently and keys the results by athlete id.
 */
internal suspend fun ClientViewModel.loadInfoMap(athletes: List<Athlete>): Map<String, AthleteInfo> = coroutineScope {
    val jobs = athletes.map { a -> async { a.id to loadAthleteInfo(a) } }
    // If any load fails, the others are cancelled and the exception propagates. With duplicate
    // ids, the later athlete wins.
    jobs.awaitAll().toMap()
}
