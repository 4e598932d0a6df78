/*
 * Checks the two kinds of observable on SystemState: a state value that replays its latest value
 * to a new subscriber, and a one-off event that reaches only the subscribers present when it
 * fires.
 */
package com.torsania.store

import com.torsania.util.RunState
import org.junit.Assert.assertEquals
import org.junit.Test

class StoreTest {

    @Test
    fun anUpdateReachesTheObserverWithTheLatestValue() {
        val system = SystemState()
        system.setRunState(RunState.RUNNING)
        val seen = mutableListOf<RunState>()
        system.runningState.observable.subscribe { seen += it }
        system.setRunState(RunState.PAUSING)
        // RUNNING was set before subscribing and arrives first on subscription, then PAUSING
        // follows.
        assertEquals(listOf(RunState.RUNNING, RunState.PAUSING), seen)
        assertEquals(RunState.PAUSING, system.runningState.value)
    }

    @Test
    fun aSingleEventIsDeliveredOnceAndNotReplayed() {
        val system = SystemState()
        val early = mutableListOf<Pair<String, String?>>()
        system.externalUrl.observable.subscribe { early += it }
        system.openExternalUrl("https://a.example/", null)
        val late = mutableListOf<Pair<String, String?>>()
        system.externalUrl.observable.subscribe { late += it }
        assertEquals(listOf(Pair("https://a.example/", null)), early)
        // The late subscriber gets nothing, so the URL event is not kept for replay.
        assertEquals(emptyList<Pair<String, String?>>(), late)
    }
}
