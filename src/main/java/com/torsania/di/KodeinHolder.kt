/*
 * Holds the one global Kodein container; reading kodein before any set throws.
 */
package com.torsania.di

import org.kodein.di.Kodein

object KodeinHolder {
    private var kodeinInstance: Kodein? = null

    var kodein: Kodein
        get() = kodeinInstance!!
        set(value) {
            kodeinInstance = value
        }
}
