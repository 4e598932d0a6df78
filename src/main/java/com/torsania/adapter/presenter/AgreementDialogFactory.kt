/*
 * A function object that builds a new AgreementDialogFragment on each call; instance is shared.
 */
package com.torsania.adapter.presenter

class AgreementDialogFactory: () -> AgreementDialogFragment {
    override fun invoke(): AgreementDialogFragment {
        return AgreementDialogFragment()
    }

    companion object {
        val instance = AgreementDialogFactory()
    }
}
