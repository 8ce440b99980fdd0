package com.lorroto.entadescan

import com.lorroto.entadescan.utils.UpdateManager
import kotlinx.coroutines.CoroutineScope

class MainActivityCheckForUpdatesAsyncClosure1x1(
    private val activity: MainActivity,
    private val updateInfo: UpdateManager.UpdateInfo
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.showUpdateDialog(updateInfo)
    }
}
