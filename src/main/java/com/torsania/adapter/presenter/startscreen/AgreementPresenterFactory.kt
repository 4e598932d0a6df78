/*
 * Creates a new agreement dialog on every call, for use wherever a dialog factory function is
 * expected.
 */
package com.torsania.adapter.presenter.startscreen

import com.torsania.adapter.presenter.AgreementDialogFragment

internal object AgreementPresenterFactory : Function0<AgreementDialogFragment> {
    override fun invoke(): AgreementDialogFragment {
        return AgreementDialogFragment()
    }
}
