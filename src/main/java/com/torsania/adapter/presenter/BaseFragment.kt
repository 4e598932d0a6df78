/*
 * A DialogFragment that satisfies the router's Component contract with empty enter and leave hooks
 * and no extra teardown.
 */
package com.torsania.adapter.presenter

import androidx.fragment.app.DialogFragment
import me.eltetec.korouter.Component

class BaseFragment : DialogFragment(), Component {
    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onLeave(path: String?, component: Component?) {
    }

    override fun onEnter(
        path: String?,
        component: Component?,
        params: Map<String, String>?
    ) {
    }
}
