/*
 * Function object that writes a title, subtitle and body into a CommonDialogFragment.Builder and
 * sends both button clicks to the given callback; it sets no button text.
 */
package com.torsania

import com.torsania.adapter.presenter.CommonDialogFragment

class DialogConfigBlock(
    private val callback: DialogContinuationCallback,
    private val title: String,
    private val subtitle: String,
    private val body: String
) : (CommonDialogFragment.Builder) -> Unit {

    override fun invoke(builder: CommonDialogFragment.Builder) {
        builder.setTitle(title)
        builder.setSubtitle(subtitle)
        builder.setBody(body)
        builder.setListener(callback)
    }
}
