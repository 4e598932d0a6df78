package com.torsania.adapter.presenter

class ViewModelFactory: () -> AgreementDialogFragment {
    override fun invoke(): AgreementDialogFragment {
        return AgreementDialogFragment()
    }

    companion object {
        val instance = ViewModelFactory()
    }
}
