/*
 * A dialog button listener that sets AppConfig.hasUseCrossWalk to false, whatever dialog or button
 * fired it.
 */
package jp.dorravel.loc.torsania.app.fragment

import android.content.DialogInterface

import jp.dorravel.loc.torsania.app.info.AppConfig.AppConfig

internal object WebviewNoCrossWalkOnClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        AppConfig.hasUseCrossWalk = false
    }

}
