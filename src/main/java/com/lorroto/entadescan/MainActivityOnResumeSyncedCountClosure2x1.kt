package com.lorroto.entadescan

import kotlinx.coroutines.CoroutineScope

internal class MainActivityOnResumeSyncedCountClosure2x1(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int = activity.statusUpdater.syncPendingUpdates()
}
