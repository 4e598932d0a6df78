package com.torsania.headers

import android.content.Context
import com.torsania.data.model.Account
import com.torsania.data.model.Environment
import com.torsania.domain.Injector
import com.torsania.domain.Store
import com.torsania.domain.gateway.AccessGateway
import com.torsania.domain.gateway.AccountGateway
import com.torsania.domain.gateway.CacheGateway
import com.torsania.domain.gateway.DencoGateway
import com.torsania.domain.gateway.EventGateway
import com.torsania.domain.gateway.FriendGateway
import com.torsania.domain.gateway.ItemGateway
import com.torsania.domain.gateway.LinkGateway
import com.torsania.domain.gateway.LocationGateway
import com.torsania.domain.gateway.LogGateway
import com.torsania.domain.gateway.NewsGateway
import com.torsania.domain.gateway.PreferenceGateway
import com.torsania.domain.gateway.RankingGateway
import com.torsania.domain.gateway.StationGateway
import com.torsania.external.resource.platform.PlatformResource
import com.torsania.headers.gateway.AccessGatewayImpl
import com.torsania.headers.gateway.AccountGatewayImpl
import com.torsania.headers.gateway.CacheGatewayImpl
import com.torsania.headers.gateway.DencoGatewayImpl
import com.torsania.headers.gateway.EventGatewayImpl
import com.torsania.headers.gateway.FriendGatewayImpl
import com.torsania.headers.gateway.ItemGatewayImpl
import com.torsania.headers.gateway.LinkGatewayImpl
import com.torsania.headers.gateway.LocationGatewayImpl
import com.torsania.headers.gateway.LogGatewayImpl
import com.torsania.headers.gateway.NewsGatewayImpl
import com.torsania.headers.gateway.PreferenceGatewayImpl
import com.torsania.headers.gateway.RankingGatewayImpl
import com.torsania.headers.gateway.StationGatewayImpl
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import org.kodein.di.generic.bind
import org.kodein.di.generic.provider
import java.lang.ref.WeakReference

class AppSession(
    context: Context
) {
    /**
     * Held weakly so the session does not keep the context alive; get() can return null once it is
     * collected.
     */
    private val contextRef = WeakReference(context)

    private val disposables = CompositeDisposable()

    /**
     * Set by the Store subscription below; reading it before the first emission throws.
     */
    lateinit var environment: Environment

    val resourcePlatform: PlatformResource = PlatformResource(context)

    var userName: String? = null

    var userEmail: String? = null

    /**
     * Same rule as environment: unset until the account observable first emits.
     */
    lateinit var account: Account

    init {
        // Both subscriptions live until the next initialize disposes them.
        Store.environment.current.observable().subscribe {
            environment = it
        }.addTo(disposables)

        Store.account.account.observable().subscribe {
            account = it
        }.addTo(disposables)
    }

    private fun disposeSubscriptions() {
        disposables.dispose()
    }

    companion object {
        private var instance: AppSession? = null
        /**
         * Becomes true only in initialize and is never reset.
         */
        private var ready = false

        fun isReady(): Boolean {
            return ready
        }

        private fun setReady(initialized: Boolean) {
            this.ready = initialized
        }

        fun getInstance(): AppSession {
            // Throws if initialize has not run yet; check isReady first.
            return instance!!
        }

        // Registers the gateway bindings; environment-based ones read the session's environment when provided
        private fun dispatchCleanup() {
            instance?.let {
                Injector.configure {
                    bind<AccountGateway>() with provider {
                        // The provider captures the session present at configuration and reads its
                        // environment on each lookup, so each new gateway sees the latest
                        // environment.
                        AccountGatewayImpl(it.environment)
                    }

                    bind<StationGateway>() with provider {
                        StationGatewayImpl(it.environment)
                    }

                    bind<DencoGateway>() with provider {
                        DencoGatewayImpl(it.environment)
                    }

                    bind<PreferenceGateway>() with provider {
                        PreferenceGatewayImpl()
                    }

                    bind<RankingGateway>() with provider {
                        RankingGatewayImpl(it.environment)
                    }

                    bind<EventGateway>() with provider {
                        EventGatewayImpl(it.environment)
                    }

                    bind<NewsGateway>() with provider {
                        NewsGatewayImpl(it.environment)
                    }

                    bind<ItemGateway>() with provider {
                        ItemGatewayImpl(it.environment)
                    }

                    bind<FriendGateway>() with provider {
                        FriendGatewayImpl(it.environment)
                    }

                    bind<AccessGateway>() with provider {
                        AccessGatewayImpl(it.environment)
                    }

                    bind<LinkGateway>() with provider {
                        LinkGatewayImpl(it.environment)
                    }

                    bind<CacheGateway>() with provider {
                        CacheGatewayImpl()
                    }

                    bind<LocationGateway>() with provider {
                        LocationGatewayImpl()
                    }

                    bind<LogGateway>() with provider {
                        LogGatewayImpl()
                    }
                }
            }
        }

        fun initialize(context: Context) {
            // Stops the previous session's Store subscriptions so it no longer updates after being
            // replaced.
            instance?.disposeSubscriptions()

            instance = AppSession(context)
            // Must follow the assignment: the bindings are registered only when an instance
            // exists, and they capture that instance.
            dispatchCleanup()
            // Marked ready only after the bindings exist.
            setReady(true)
        }
    }

    fun getContextRef(): WeakReference<Context> {
        return contextRef
    }
}
