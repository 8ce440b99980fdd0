package com.lorroto.entadescan

import kotlinx.coroutines.CoroutineScope

internal class MainActivityProcessScanClosure1x1(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // After successful scan processing, sync any pending updates
        val syncedCount = activity.statusUpdater.syncPendingUpdates()
        if (syncedCount > 0) {
            activity.logger.logInfo("Synchronized $syncedCount pending updates after successful scan")
        }
    }
}
