/*
 * Shows a loading view driven by the shared loading state: true values show it after a 500 ms
 * debounce, false values hide it after 1 s, and an 8-second timer restarted on each true value
 * forces it hidden. The three sources are merged and repeated visibilities dropped, and changes
 * are applied on the main thread, where the shake animation starts or stops with the view. The
 * subscription lives from onCreateView until onDestroyView clears it.
 */
package com.torsania.adapter.presenter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.torsania.di.ServiceLocator
import com.torsania.external.view.LoadingView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.PublishSubject
import jp.dorravel.loc.torsania.R
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

class LoadingFragment : Fragment() {
    private val disposables = CompositeDisposable()
    private var timerJob: Job? = null

    private val visibilitySubject = PublishSubject.create<Boolean>()
    private val visibleStream by lazy {
        ServiceLocator.systemState.loading
            .observable
            .filter { it == true }
            .doOnNext { startTimer() }
            .debounce(500, TimeUnit.MILLISECONDS)
    }
    private val invisibleStream by lazy {
        ServiceLocator.systemState.loading
            .observable
            .filter { it == false }
            .delay(1000, TimeUnit.MILLISECONDS)
    }

    private val anim by lazy { AnimationUtils.loadAnimation(requireContext(), R.anim.loading_shake) }

    // Hides the loading view if it is still shown after 8 seconds
    private fun startTimer() {
        // Cancelling the previous job leaves only the latest true value's 8-second deadline able
        // to fire.
        timerJob?.cancel()
        timerJob = GlobalScope.launch {
            delay(8000)
            visibilitySubject.onNext(false)
        }
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = (inflater.inflate(R.layout.fragment_loading, container, false) as LoadingView).apply {
        // The view starts hidden; only the merged stream below makes it visible.
        visibility = View.GONE
        findViewById<ImageView>(R.id.denco_run).animation = anim

        visibleStream
            .mergeWith(invisibleStream)
            .mergeWith(visibilitySubject)
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { isVisible ->
                if (isVisible) {
                    findViewById<ImageView>(R.id.denco_run).animation.start()
                    visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(R.id.denco_run).animation.cancel()
                    visibility = View.GONE
                }
            }.addTo(disposables)
    }
}
