package com.torsania.usecase.cases

import com.torsania.di.ServiceLocator
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NetworkUsecase(){
    /**
     * Returns at once; the report to systemState runs in its own coroutine.
     */
    fun happenedNetworkError(e: Exception) = GlobalScope.launch {
        ServiceLocator.systemState.reportError(
            e
        )
    }


}
