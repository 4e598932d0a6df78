/*
 * A dialog click listener that sets AppConfig.hasUseCrossWalk to true, whichever button is pressed
 * and whatever the dialog.
 */
package jp.dorravel.loc.torsania.app.fragment

import android.content.DialogInterface
import jp.dorravel.loc.torsania.app.info.AppConfig.AppConfig

internal object EnableCrossWalkOnClickListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        AppConfig.hasUseCrossWalk = true
    }
}
