package jp.dorravel.lib.bonds

import com.squareup.okhttp.ConnectionPool
import com.torsania.StandIns
import jp.dorravel.lib.bonds.http.HttpParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubState

/** The older Bonds client over the Bonds stand-in; the link job itself runs in ModelTest. */
@RunWith(RobolectricTestRunner::class)
class BondsTest {

    // Rule: a key left with no values adds nothing to the query.
    @Test
    fun aKeyWithNoValuesAddsNothingToTheQuery() {
        val params = HttpParams().apply { add("account_id", emptyList<String>()) }
        assertEquals("", params.toString())
        params.add("account_id", "7")
        assertEquals("account_id=7", params.toString())
    }

    // Job: look up an account that is not there: the answer is null, and the reply is closed so its
    // connection goes back to the pool.
    @Test
    fun aMissingAccountIsNullAndFreesItsConnection() {
        val url = StandIns.urls.bonds
        val token = StubState.BondsToken("bonds-test", "rid", System.currentTimeMillis() / 1000 + 600)
        StandIns.state.bondsTokens[token.token] = token
        val client = BondsClient(url, token.token)
        val twitter = client.fetchPlatform("twitter")
        assertNull(client.fetchAccount(twitter, Bonds.User("nobody", null)))
        val pool = ConnectionPool.getDefault()
        assertEquals(pool.connectionCount, pool.idleConnectionCount)
    }
}
