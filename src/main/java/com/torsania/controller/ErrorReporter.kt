package com.torsania.controller

import com.torsania.usecase.cases.NetworkUsecase

class ErrorReporter {
    fun report(cause: Throwable) {
        // The cast throws ClassCastException when cause is not an Exception.
        NetworkUsecase().happenedNetworkError(cause as Exception)
    }
}
