/*
 * Fetches the agreement in a GlobalScope coroutine, which starts the work in the escalating scope
 * and stores the result in agreementState. A null result leaves the stored text unchanged.
 */
package com.torsania.usecase.cases

import com.torsania.controller.AgreementService
import com.torsania.di.ServiceLocator
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AgreementUsecase {
    fun getAgreementText() = GlobalScope.launch {
        launchEscalateExceptionScope {
            val agreement = AgreementService().fetchAgreement()
            if (agreement != null) {
                ServiceLocator.agreementState.setText(agreement)
            }
        }
    }
}
