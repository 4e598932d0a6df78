/*
 * Checks KoRouter by having every route component append a text line for each onEnter and onLeave
 * call, then comparing the whole list. The main router comes from RouteGraphBuilder with a root
 * component and one Recorder per name. Navigation callbacks arrive through the main looper, so
 * navigated clears the log, starts the navigation and pumps the looper until the expected number
 * of calls has arrived. A second router is also built with the DSL to cover routes that share no
 * root.
 */
package me.eltetec.korouter

import android.os.Looper
import com.torsania.RouteGraphBuilder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KoRouterTest {
  private val calls = mutableListOf<String>()

  private inner class Recorder(val id: String) : Component {
    override fun onEnter(path: String?, component: Component?, params: Map<String, String>?) {
      // A line reads id.enter(path, child id, params); "null, null" is logged for the deepest
      // component of a route.
      calls += "$id.enter($path, ${(component as Recorder?)?.id}, $params)"
    }

    override fun onLeave(path: String?, component: Component?) {
      calls += "$id.leave($path, ${(component as Recorder?)?.id})"
    }
  }

  /**
   * JUnit makes a new instance for each test, so each test starts with a new router and an empty
   * log.
   */
  private val router = KoRouter.build(
    RouteGraphBuilder(
      Recorder("root"),
      listOf(
        "top", "cacheClearDialog", "envDialog", "none", "webview",
        "permissionDialog", "soundConfigDialog", "snsConnectionDialog"
      ).associateWith { Recorder(it) }
    )
  )

  private fun navigated(expected: Int, go: () -> Unit): List<String> {
    calls.clear()
    go()
    val until = System.currentTimeMillis() + 5000
    // Stops early once the expected count arrives, and gives up after 5 s so a missing callback
    // fails the comparison instead of hanging.
    while (calls.size < expected && System.currentTimeMillis() < until) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
    // The extra sleep and idle let any surplus calls arrive, so an expected count that is too low
    // also fails the equality.
    Thread.sleep(50)
    shadowOf(Looper.getMainLooper()).idle()
    return calls.toList()
  }

  @Test
  fun pushAndReplaceEnterAndLeaveTheRoutesInOrder() {
    assertEquals(
      listOf("root.enter(/, top, {})", "top.enter(null, null, {})"),
      navigated(2) { router.push("/") }
    )
    assertEquals(
      listOf(
        "top.leave(null, null)",
        "root.leave(/, top)",
        "root.enter(map, none, {profile=abc})",
        "none.enter(:profile, none, {profile=abc})",
        "none.enter(null, null, {profile=abc})"
      ),
      navigated(5) { router.push("map/abc") }
    )
    assertEquals(
      listOf(
        "none.leave(null, null)",
        "none.leave(:profile, none)",
        "root.leave(map, none)",
        "root.enter(top, top, {})",
        "top.enter(environment, envDialog, {})",
        "envDialog.enter(null, null, {})"
      ),
      navigated(6) { router.replace("/top/environment") }
    )
    assertEquals("environment", router.currentRoute.name)
  }

  @Test
  fun goingUpToTheParentEntersItAgainAndRoutesWithoutACommonRootLeaveAndEnter() {
    navigated(2) { router.push("/") }
    navigated(5) { router.push("webview/soundConfig") }
    assertEquals(
      listOf("soundConfigDialog.leave(null, null)", "webview.leave(soundConfig, soundConfigDialog)", "webview.enter(null, null, {})"),
      navigated(3) { router.push("webview") }
    )
    val twoRoots = KoRouter.build {
      addRoute("a") { name = "a"; component = Recorder("a") }
      addRoute("b") { name = "b"; component = Recorder("b") }
    }
    // The two routes share no root, so going to b gives a flat leave of a and enter of b.
    assertEquals(listOf("a.leave(null, null)", "b.enter(null, null, {})"), navigated(2) { twoRoots.push("b") })
  }

  @Test
  fun navigationsRunInTheOrderTheyAreMade() {
    navigated(2) { router.push("/") }
    // Both navigations start before the looper is pumped; 10 is the combined count of their calls.
    navigated(10) {
      router.push("webview/soundConfig")
      router.back()
    }
    assertEquals("index", router.currentRoute.name)
    // top.enter being last shows that back ran after the push, not before it.
    assertEquals("top.enter(null, null, {})", calls.last())
  }

  @Test(expected = RouteNotMatchException::class)
  fun anUnknownPathThrows() {
    // The throw happens inside push itself, with no looper pumping.
    router.push("/nowhere")
  }

  @Test
  fun goingBackPastTheFirstEntryThrows() {
    navigated(2) { router.push("/") }
    navigated(3) { router.push("webview/soundConfig") }
    navigated(4) { router.back() }
    assertEquals("index", router.currentRoute.name)
    // A back with no earlier entry must throw at once; the AssertionError catches a back that
    // returns normally.
    try {
      router.back()
      throw AssertionError("back() past the first entry returned")
    } catch (expected: OutOfHistoryRangeException) {
    }
  }
}
