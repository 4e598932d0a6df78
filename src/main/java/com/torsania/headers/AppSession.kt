/*
 * Holds app-wide session state: a weak context reference, a GeoLocation built from that context,
 * advertising identifiers, and the latest environment and account copied from ServiceLocator
 * observables as they emit. The companion keeps a single instance. initialize disposes the
 * previous instance's subscriptions, creates a new one, registers gateway providers through
 * DiSetup that read that instance's environment, and marks the session ready. getInstance and the
 * environment-based providers both depend on initialize having run first.
 */
package com.torsania.headers

import android.content.Context
import com.torsania.adapter.gateways.SnsConnectionGateway
import com.torsania.adapter.gateways.TopImageGateway
import com.torsania.adapter.gateways.TweetGateway
import com.torsania.adapter.gateways.TwitterAuthRepository
import com.torsania.adapter.gateways.VoiceGateway
import com.torsania.data.entity.AccountEntity
import com.torsania.data.entity.EnvironmentEntity
import com.torsania.di.DiSetup
import com.torsania.di.ServiceLocator
import com.torsania.external.resource.platform.GeoLocation
import com.torsania.gateway.TweetPoster
import com.torsania.gateway.TwitterAuthGateway
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import org.kodein.di.generic.bind
import org.kodein.di.generic.provider
import java.lang.ref.WeakReference

class AppSession(
    context: Context
) {
    /**
     * Held weakly so the session does not keep the context alive; users of getContextRef must
     * handle a cleared reference.
     */
    private val contextRef = WeakReference(context)

    /**
     * Collects both init subscriptions so initialize can cancel them when this instance is
     * replaced.
     */
    private val disposables = CompositeDisposable()

    /**
     * Reading this before the environment observable's first emission throws
     * UninitializedPropertyAccessException; the same holds for account.
     */
    lateinit var environment: EnvironmentEntity

    val geoLocation: GeoLocation = GeoLocation(context)

    var advertisingId: String? = null

    var adjustId: String? = null

    lateinit var account: AccountEntity

    init {
        // Each emission overwrites the field, so readers always see the latest value.
        ServiceLocator.environmentState.current.observable.subscribe {
            environment = it
        }.addTo(disposables)

        ServiceLocator.accountState.account.observable.subscribe {
            account = it
        }.addTo(disposables)
    }

    private fun disposeSubscriptions() {
        disposables.dispose()
    }

    companion object {
        private var instance: AppSession? = null
        /**
         * Stays false until initialize completes; nothing here sets it back to false.
         */
        private var ready = false

        fun isReady(): Boolean {
            return ready
        }

        private fun setReady(initialized: Boolean) {
            this.ready = initialized
        }

        fun getInstance(): AppSession {
            // Throws NullPointerException if initialize has not been called yet.
            return instance!!
        }

        // Registers the gateway bindings; environment-based ones read the session's environment when provided
        private fun bindGateways() {
            // With no instance, no bindings are registered; initialize assigns instance before
            // calling this, so the branch runs.
            instance?.let {
                DiSetup.configure {
                    bind<com.torsania.gateway.AccountGateway>() with provider {
                        // Each provision builds a new gateway from the environment current at that
                        // moment, so a gateway obtained earlier keeps the environment it was
                        // created with.
                        com.torsania.adapter.gateways.AccountGateway(it.environment)
                    }
                    bind<com.torsania.gateway.AgreementGateway>() with provider {
                        com.torsania.adapter.gateways.AgreementGateway(it.environment)
                    }
                    bind<com.torsania.gateway.AppInfoGateway>() with provider {
                        com.torsania.adapter.gateways.AppInfoGateway(it.environment)
                    }
                    bind<com.torsania.gateway.EnvironmentGateway>() with provider {
                        // Gateways built without arguments do not depend on the session's
                        // environment.
                        com.torsania.adapter.gateways.EnvironmentGateway()
                    }
                    bind<com.torsania.gateway.FcmGateway>() with provider {
                        com.torsania.adapter.gateways.FcmGateway(it.environment)
                    }
                    bind<com.torsania.gateway.GeoLocationGateway>() with provider {
                        com.torsania.adapter.gateways.GeoLocationGateway()
                    }
                    bind<com.torsania.gateway.MapGateway>() with provider {
                        com.torsania.adapter.gateways.MapGateway(it.environment)
                    }
                    bind<com.torsania.gateway.MediaConfigGateway>() with provider {
                        com.torsania.adapter.gateways.MediaConfigGateway(it.environment)
                    }
                    bind<com.torsania.gateway.PurchaseGateway>() with provider {
                        com.torsania.adapter.gateways.PurchaseGateway(it.environment)
                    }
                    bind<com.torsania.gateway.TopImageGateway>() with provider {
                        TopImageGateway(it.environment)
                    }
                    bind<TweetPoster>() with provider {
                        TweetGateway()
                    }
                    bind<TwitterAuthGateway>() with provider {
                        TwitterAuthRepository()
                    }
                    bind<com.torsania.gateway.SnsConnectionGateway>() with provider {
                        SnsConnectionGateway(it.environment)
                    }
                    bind<com.torsania.gateway.VoiceGateway>() with provider {
                        VoiceGateway(it.environment)
                    }
                }
            }
        }

        fun initialize(context: Context) {
            // Stops the old instance from tracking environment and account once it is replaced.
            instance?.disposeSubscriptions()

            instance = AppSession(context)
            // Must follow the assignment above, because bindGateways reads instance.
            bindGateways()
            // Set last, so isReady is true only after the bindings are registered.
            setReady(true)
        }
    }

    fun getContextRef(): WeakReference<Context> {
        return contextRef
    }
}
