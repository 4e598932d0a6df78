package com.torsania.adapter.presenter

import androidx.fragment.app.DialogFragment
import me.eltetec.korouter.d

class BaseFragment : DialogFragment(), d {
    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun a(path: String?, destination: d?) {
    }

    override fun a(
        path: String?,
        destination: d?,
        params: Map<String, String>?
    ) {
    }
}
