package com.torsania.adapter.presenter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.torsania.util.Logger

class FragmentTransactionLifecycleObserver(private val lifecycle: Lifecycle) : LifecycleObserver {
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        synchronized(pendingTransactions) {
            // During ON_PAUSE the state has already dropped below RESUMED, so this sets
            // transactionsReady to false.
            transactionsReady = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        synchronized(pendingTransactions) {
            transactionsReady = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            // Replay transactions that were queued while the lifecycle was not resumed
            if (pendingTransactions.size > 0) {
                Logger.debug("Execute Fragment Transaction recovery. state:${lifecycle.currentState}")
                pendingTransactions.map { it.invoke() }
            }
            // The queue is cleared after replay, so each queued transaction runs only once.
            pendingTransactions.clear()
        }
    }
}
