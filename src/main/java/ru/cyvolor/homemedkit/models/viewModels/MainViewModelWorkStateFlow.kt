/*
 * Maps a stream of work info lists to the state of each list's first entry, and emits null when a
 * list is empty.
 */
package ru.cyvolor.homemedkit.models.viewModels

import androidx.work.WorkInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MainViewModelWorkStateFlow(private val upstream: Flow<List<WorkInfo>>) :
    Flow<WorkInfo.State?> {
    override suspend fun collect(collector: FlowCollector<WorkInfo.State?>) {
        upstream.collect { collector.emit(it.firstOrNull()?.state) }
    }
}
