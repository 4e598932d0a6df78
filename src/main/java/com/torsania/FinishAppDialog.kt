/*
 * Shows the finish dialog, configured by FinishAppDialogBuilder, on the activity's fragment
 * manager under the tag "finishDencoDialog".
 */
package com.torsania

import com.torsania.adapter.presenter.CommonDialogFragment
import com.torsania.MainActivity.FinishAppDialogBuilder

suspend fun MainActivity.showFinishAppDialog() {
    CommonDialogFragment.Builder.create(FinishAppDialogBuilder(this)).show(supportFragmentManager, "finishDencoDialog")
}
