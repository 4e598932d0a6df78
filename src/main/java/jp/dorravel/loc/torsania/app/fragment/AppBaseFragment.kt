package jp.dorravel.loc.torsania.app.fragment

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager

/**
 * Base of the older screens: a support Fragment that can hand its place over to the next screen.
 */
open class AppBaseFragment : Fragment() {

    /**
     * Replaces this screen with a new instance of fragmentClass, in the container this one is in
     * (MainActivity's fragment_container). Does nothing without a manager.
     */
    fun startFragment(manager: FragmentManager?, fragmentClass: Class<out Fragment>) {
        manager?.beginTransaction()
                ?.replace(id, fragmentClass.newInstance(), "fragment")
                ?.commit()
    }
}
