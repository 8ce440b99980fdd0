package com.lorroto.entadescan

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

class MainActivityLoadTourClosure1x3(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(activity, R.string.tour_not_found, Toast.LENGTH_LONG).show()
    }
}
