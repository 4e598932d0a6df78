/*
 * Suspends until the job returned by MapUsecase().resetMarkerProfile() completes.
 */
package com.torsania.adapter.presenter

import com.torsania.usecase.cases.MapUsecase

suspend fun resetMarkerProfile() {
    MapUsecase().resetMarkerProfile().join()
}
