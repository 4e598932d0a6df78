package com.torsania

import com.torsania.adapter.presenter.CommonDialogFragment

/**
 * Shows the dialog under the tag "finishDencoDialog" and returns once show is called.
 */
suspend fun MainActivity.finishAppDialog() {
    CommonDialogFragment.Builder.create(FinishAppDialogBuilder(this)).show(supportFragmentManager, "finishDencoDialog")
}
