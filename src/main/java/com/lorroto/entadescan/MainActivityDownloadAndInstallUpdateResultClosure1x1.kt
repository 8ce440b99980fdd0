package com.lorroto.entadescan

import com.lorroto.entadescan.utils.UpdateManager
import kotlinx.coroutines.CoroutineScope

class MainActivityDownloadAndInstallUpdateResultClosure1x1(
    private val activity: MainActivity,
    private val updateInfo: UpdateManager.UpdateInfo
) : suspend (CoroutineScope) -> UpdateManager.DownloadResult {
    override suspend fun invoke(scope: CoroutineScope): UpdateManager.DownloadResult {
        return activity.updateManager.downloadUpdate(updateInfo)
    }
}
