/*
 * Transaction block that adds the component into the R.id.content container; the cast throws
 * ClassCastException if the component is not a Fragment.
 */
package com.torsania

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import jp.dorravel.loc.torsania.R
import me.eltetec.korouter.Component

class FragmentAttachBlock(private val component: Component) : (FragmentTransaction) -> Unit {

    override fun invoke(transaction: FragmentTransaction) {
        transaction.add(R.id.content, component as Fragment)
    }
}
