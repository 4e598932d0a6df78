/*
 * Shows a static splash layout and makes a debug log call at each lifecycle step it overrides. It
 * subscribes to nothing and holds no state apart from a nullable cached view map, which is emptied
 * in onDestroyView.
 */
package com.torsania.adapter.presenter

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import jp.dorravel.loc.torsania.R

class SplashFragment: Fragment() {

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d("com.torsania", "")
        clearViews()
    }

    override fun onPause() {
        super.onPause()
        Log.d("com.torsania", "")
    }

    override fun onResume() {
        super.onResume()
        Log.d("com.torsania", "")
    }

    override fun onStart() {
        super.onStart()
        Log.d("com.torsania", "")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d("com.torsania", "")
        // attachToRoot is false, so the fragment manager adds the view to container itself.
        return inflater.inflate(R.layout.fragment_splash, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("com.torsania", "")
    }

    private var cachedViews: HashMap<Int, View>? = null

    fun clearViews() {
        cachedViews?.clear()
    }
}
