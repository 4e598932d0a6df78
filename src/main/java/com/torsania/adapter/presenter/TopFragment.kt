/*
 * Builds the title screen: it shows the app version, wires the agreement, environment and
 * cache-clear buttons to sounds, dialogs and router paths, and picks the next screen from the
 * stored account. The account id is read once. A non-empty id shows the cache-clear button and
 * adds ContinueFragment into top_content, and an empty one adds StartFragment. View-bound
 * subscriptions share one CompositeDisposable cleared in onDestroyView, and onEnter shows any
 * routed DialogFragment over this screen.
 */
package com.torsania.adapter.presenter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.torsania.DencoApplication
import com.torsania.adapter.presenter.startscreen.ContinueFragment
import com.torsania.adapter.presenter.startscreen.StartFragment
import com.torsania.audio.BgmPlayer
import com.torsania.audio.AudioController
import com.torsania.audio.SePlayer.SoundEffect
import com.torsania.headers.AppSession
import com.torsania.di.ServiceLocator
import com.torsania.data.entity.AccountEntity
import com.torsania.data.entity.EnvironmentEntity
import com.torsania.usecase.cases.TopUsecase
import com.torsania.util.AppInfo
import com.torsania.util.Logger
import com.torsania.util.crash.CrashKeys
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import jp.dorravel.loc.torsania.R
import kotlinx.coroutines.runBlocking
import me.eltetec.korouter.Component

class TopFragment: Fragment(), Component{

    private val disposables = CompositeDisposable()

    override fun onLeave(path: String?, component: Component?) {
    }

    /**
     * clear() rather than dispose() keeps the container usable for the subscriptions a later
     * onCreateView adds.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        disposables.clear()
        clearViews()
    }

    override fun onResume() {
        CrashKeys.setActivity(TopFragment::class.java.name)
        super.onResume()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                   savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_top, container, false)
        val versionLabel = v.findViewById<TextView>(R.id.top_version)
        versionLabel?.text = AppInfo.versionName

        // The environment selector is hidden, but its click handler below is still attached.
        v.findViewById<View>(R.id.btn_start_envselector)?.visibility = View.GONE

        v.findViewById<View>(R.id.btn_start_envselector)?.apply {
            // Clicks are moved to an IO thread before the consumer runs, so this consumer and the
            // agreement handler execute off the main thread.
            RxView.clicks(this).observeOn(Schedulers.io())
                    .subscribe (EnvironmentClickConsumer)
                    .addTo(disposables)
        }

        v.findViewById<View>(R.id.btn_agreement)?.apply {
            RxView.clicks(this).observeOn(Schedulers.io())
                    .subscribe {
                        AudioController.playSe(SoundEffect.ClickPrimary)
                        this@TopFragment.showDialogIfAddedToActivity("agreementDialog", AgreementDialogFactory.instance)
                    }
                    .addTo(disposables)
        }

        // This is a plain click listener, not an Rx stream, so it is not held in disposables.
        v.findViewById<View>(R.id.btn_cache_clear).setOnClickListener (CacheClearClickListener)

        ServiceLocator.environmentState.current.observable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(CurrentEnvironmentConsumer(v))
                .addTo(disposables)

        // first("") takes only the first account and falls back to an empty id if the stream
        // completes without one.
        val ridObservable = ServiceLocator.accountState.account.observable.map(AccountRidMapper).first("").toObservable()
        ridObservable
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe{ rid ->
                  v.findViewById<View>(R.id.btn_cache_clear).visibility = if (rid.isNotEmpty()) View.VISIBLE else View.GONE
                  // A stored account id leads to the continue screen, otherwise to the start screen
                  val fragment = if (rid.isNotEmpty()) ContinueFragment() else StartFragment()
                  beginFragmentTransaction {
                      add(R.id.top_content, fragment)
                  }
              }
          .addTo(disposables)

        AudioController.playBgm(BgmPlayer.Track.StationMemories)
        // runBlocking holds the calling thread until the begin job finishes, so the view is
        // returned only after it completes.
        runBlocking {
            TopUsecase().begin(AppSession.getInstance().account).join()
        }

        return v
    }

    /**
     * These are singletons because they keep no per-fragment state.
     */
    private object EnvironmentClickConsumer: Consumer<Any> {
        override fun accept(t: Any) {
            DencoApplication.currentRouter?.push("/top/environment")
        }
    }

    private object CacheClearClickListener: View.OnClickListener {
        override fun onClick(v: View) {
            AudioController.playSe(SoundEffect.ClickPrimary)
            DencoApplication.currentRouter?.push("/top/cacheClear")
        }
    }

    private class CurrentEnvironmentConsumer(view: View): Consumer<EnvironmentEntity> {
        override fun accept(t: EnvironmentEntity) {

        }
    }

    /**
     * Extracts rid; an account with an empty rid is treated like no account and leads to
     * StartFragment.
     */
    private object AccountRidMapper: Function<AccountEntity, String> {
        override fun apply(t: AccountEntity): String {
            return t.rid
        }
    }

    /**
     * Only DialogFragment components react. The route path becomes the dialog tag, and a null path
     * becomes the string "null" through toString.
     */
    override fun onEnter(path: String?, component: Component?, params: Map<String, String>?) {
        Logger.debug("$path")
        when (component) {
            is DialogFragment -> showDialogIfAddedToActivity(path.toString()) { component }
        }
    }

    private var cachedViews: HashMap<Int, View>? = null

    fun clearViews() {
        cachedViews?.clear()
    }

    /**
     * Records this class name as the crash-key activity on creation and again on each resume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashKeys.setActivity(TopFragment::class.java.name)
    }

}
