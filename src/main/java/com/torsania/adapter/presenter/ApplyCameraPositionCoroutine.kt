/*
 * After a one-second delay, calls c on the given map on the main dispatcher.
 */
package com.torsania.adapter.presenter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun applyCameraPositionCoroutine(map: com.google.android.gms.maps.c) {
    delay(1000)
    withContext(Dispatchers.Main) {
        map.c()
    }
}
