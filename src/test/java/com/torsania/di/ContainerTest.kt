/*
 * Resolves each gateway contract from the Kodein container and checks the simple class name of
 * every instance it gets back. The session is initialised and an environment is put into the
 * ServiceLocator first, so bindings that read them when they are resolved can be built. The
 * expected names match the contract names except for TweetPoster and TwitterAuthGateway, which
 * resolve to TweetGateway and TwitterAuthRepository.
 */
package com.torsania.di

import com.torsania.data.entity.EnvironmentEntity
import com.torsania.gateway.AccountGateway
import com.torsania.gateway.AgreementGateway
import com.torsania.gateway.AppInfoGateway
import com.torsania.gateway.EnvironmentGateway
import com.torsania.gateway.FcmGateway
import com.torsania.gateway.GeoLocationGateway
import com.torsania.gateway.MapGateway
import com.torsania.gateway.MediaConfigGateway
import com.torsania.gateway.PurchaseGateway
import com.torsania.gateway.TopImageGateway
import com.torsania.gateway.SnsConnectionGateway
import com.torsania.gateway.TweetPoster
import com.torsania.gateway.TwitterAuthGateway
import com.torsania.gateway.VoiceGateway
import com.torsania.headers.AppSession
import com.torsania.util.url.toUrl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.generic.instance
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContainerTest {

    @Test
    fun theContainerResolvesEachContractThatTheControllersUse() {
        AppSession.initialize(RuntimeEnvironment.getApplication())
        // One URL fills all four URL slots of the environment, and the test checks only what is
        // resolved, not any call to that address.
        val url = "http://127.0.0.1:1/".toUrl()
        ServiceLocator.environmentState.setEnv(EnvironmentEntity("test", url, url, url, url))
        val kodein = KodeinHolder.kodein.direct
        // Names come from javaClass.simpleName, so the check is on the concrete class, and a
        // binding to a subclass or a wrapper would fail it even if it met the contract.
        val resolved = listOf<Any>(
            kodein.instance<AccountGateway>(), kodein.instance<AgreementGateway>(),
            kodein.instance<AppInfoGateway>(), kodein.instance<EnvironmentGateway>(),
            kodein.instance<FcmGateway>(), kodein.instance<GeoLocationGateway>(),
            kodein.instance<MapGateway>(), kodein.instance<MediaConfigGateway>(),
            kodein.instance<PurchaseGateway>(), kodein.instance<TopImageGateway>(),
            kodein.instance<TweetPoster>(), kodein.instance<TwitterAuthGateway>(),
            kodein.instance<SnsConnectionGateway>(), kodein.instance<VoiceGateway>()
        ).map { it.javaClass.simpleName }
        assertEquals(
            listOf(
                "AccountGateway", "AgreementGateway", "AppInfoGateway", "EnvironmentGateway",
                "FcmGateway", "GeoLocationGateway", "MapGateway", "MediaConfigGateway",
                "PurchaseGateway", "TopImageGateway", "TweetGateway", "TwitterAuthRepository",
                "SnsConnectionGateway", "VoiceGateway"
            ),
            resolved
        )
    }
}
