package com.torsania.controller

import com.torsania.usecase.cases.NetworkUsecase

class ErrorReporter {
    fun report(cause: Throwable) {
        // A cause that is not an Exception (an Error) is reported wrapped in one.
        NetworkUsecase().happenedNetworkError(cause as? Exception ?: Exception(cause))
    }
}
