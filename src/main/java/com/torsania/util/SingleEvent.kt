package com.torsania.util

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Each event reaches the observers present when it is emitted, once; it is not kept for later ones.
 */
class SingleEvent<T : Any> {
    private val subject = PublishSubject.create<T>()

    val observable: Observable<T>
        get() = subject

    fun emit(value: T) {
        subject.onNext(value)
    }
}
