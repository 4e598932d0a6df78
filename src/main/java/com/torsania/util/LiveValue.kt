package com.torsania.util

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Holds the latest value; a new observer gets it at once, then each update.
 */
class LiveValue<T>(initial: T? = null) {
    private val subject: BehaviorSubject<T> =
        if (initial == null) BehaviorSubject.create() else BehaviorSubject.createDefault(initial)

    val observable: Observable<T>
        get() = subject

    /**
     * Reading it before the first value has been set gives null.
     */
    @Suppress("UNCHECKED_CAST")
    val value: T
        get() = subject.value as T

    fun update(value: T & Any) {
        subject.onNext(value)
    }
}
