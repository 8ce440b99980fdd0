package com.lorroto.entadescan

import com.lorroto.entadescan.utils.UpdateManager
import kotlinx.coroutines.CoroutineScope

class MainActivityCheckForUpdatesAsyncUpdateInfoClosure1x1(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> UpdateManager.UpdateInfo? {
    override suspend fun invoke(scope: CoroutineScope): UpdateManager.UpdateInfo? {
        return activity.updateManager.checkForUpdates()
    }
}
