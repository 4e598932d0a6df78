/*
 * Fills a CommonDialogFragment.Builder with the title, subtitle, body, both button labels and the
 * click listener passed to the constructor; unlike DialogConfigBlock, it also sets the positive
 * and negative text.
 */
package com.torsania

import com.torsania.adapter.presenter.CommonDialogFragment
import com.torsania.adapter.presenter.DialogClickListener

class UseCaseDialogConfigBlock (
        private val callback: DialogClickListener,
        private val title: String,
        private val subtitle: String,
        private val body: String,
        private val positiveText: String,
        private val negativeText: String) : (CommonDialogFragment.Builder) -> Unit {

    override fun invoke(builder: CommonDialogFragment.Builder) {
        builder.setTitle(title)
        builder.setSubtitle(subtitle)
        builder.setBody(body)
        builder.setListener(callback)
        builder.setPositiveText(positiveText)
        builder.setNegativeText(negativeText)
    }
}
