/*
 * Callbacks for the positive and negative buttons of CommonDialogFragment.
 */
package com.torsania.adapter.presenter

abstract class DialogClickListener {
    abstract fun onPositiveClick ()
    abstract fun onNegativeClick ()
}
