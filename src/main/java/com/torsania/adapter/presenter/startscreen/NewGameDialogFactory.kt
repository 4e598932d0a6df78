/*
 * Returns a new NewGameDialogFragment on every invoke, for use as a dialog factory.
 */
package com.torsania.adapter.presenter.startscreen

internal object NewGameDialogFactory : Function0<NewGameDialogFragment> {
    override fun invoke(): NewGameDialogFragment {
        return NewGameDialogFragment()
    }
}
