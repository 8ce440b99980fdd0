package com.lorroto.entadescan

import com.lorroto.entadescan.utils.StorageManager
import kotlinx.coroutines.CoroutineScope

internal class MainActivityPerformMaintenanceTasksCleanupResultClosure1x1(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> StorageManager.CleanupResult {
    override suspend fun invoke(scope: CoroutineScope): StorageManager.CleanupResult =
        activity.storageManager.checkAndCleanupStorage()
}
