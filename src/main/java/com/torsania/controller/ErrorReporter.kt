package com.torsania.controller

import com.torsania.usecase.cases.NetworkErrorUsecase

class ErrorReporter {
    fun report(cause: Throwable) {
        // The cast throws ClassCastException when cause is not an Exception.
        NetworkErrorUsecase().reportNetworkError(cause as Exception)
    }
}
