package com.lorroto.entadescan

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

class MainActivityLoadTourClosure1x2(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(activity, R.string.login_failed, Toast.LENGTH_LONG).show()
    }
}
