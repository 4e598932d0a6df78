/*
 * Builds a Kodein container from the given bindings and stores it globally.
 */
package com.torsania.di

import org.kodein.di.Kodein

object DiSetup {
    fun configure(builder: Kodein.MainBuilder.() -> Unit) {
        KodeinHolder.kodein = Kodein(init = builder)
    }
}
