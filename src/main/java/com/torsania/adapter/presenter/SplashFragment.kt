package com.torsania.adapter.presenter

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import jp.dorravel.loc.torsania.R

class SplashFragment: Fragment() {

    override fun S() {
        super.S()
        Log.d("com.torsania", "")
        clearViews()
    }

    override fun U() {
        super.U()
        Log.d("com.torsania", "")
    }

    override fun V() {
        super.V()
        Log.d("com.torsania", "")
    }

    override fun W() {
        super.W()
        Log.d("com.torsania", "")
    }

    override fun a(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d("com.torsania", "")
        return inflater.inflate(R.layout.fragment_splash, container, false)
    }

    override fun c(savedInstanceState: Bundle?) {
        super.c(savedInstanceState)
        Log.d("com.torsania", "")
    }

    private var cachedViews: HashMap<Int, View>? = null

    fun clearViews() {
        cachedViews?.clear()
    }
}
