package me.eltetec.korouter

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class KoRouter(routes: List<Route>) {

  val matcher = RouteMatcher(routes)
  private val history = RouteHistory()
  private val dispatcher = Dispatchers.Default

  var currentRoute: Route = matcher.rootRoute()
    private set

  // History and currentRoute change on the caller's thread, one navigation at a time; the
  // dispatches then run one at a time, in the order of the navigations.
  private val dispatching = Mutex()

  @Synchronized
  fun push(location: String) {
    // Matching runs on the caller's thread, so a failing match throws before history or
    // currentRoute change.
    val match = matcher.match(location)

    history.visit(location)
    moveTo(match)
  }

  @Synchronized
  fun replace(location: String) {
    val match = matcher.match(location)
    history.replaceCurrent(location)
    moveTo(match)
  }

  @Synchronized
  @Throws(OutOfHistoryRangeException::class)
  fun back() {
    // history.go() runs synchronously, so stepping back past the first entry throws to the caller.
    val match = matcher.match(history.go())
    moveTo(match)
  }

  // Called with the router's lock held: the route changes now and its dispatch is queued.
  private fun moveTo(match: RouteMatcher.Match) {
    val prev = currentRoute
    currentRoute = match.route
    GlobalScope.launch(dispatcher, CoroutineStart.UNDISPATCHED) {
      dispatching.withLock { differDispatch(prev, match.route, match.params) }
    }
  }

  private suspend fun differDispatch(
    oldRoute: Route,
    newRoute: Route,
    params: Map<String, String>
  ) {
    val oldChildren = oldRoute.fullNodes()
    val newChildren = newRoute.fullNodes()

    // last index at which both route chains still share the same route
    var diffIndex = 0
    (0..minOf(oldChildren.lastIndex, newChildren.lastIndex))
      .lastOrNull { index -> oldChildren[index] == newChildren[index] }
      ?.let { diffIndex = it }

    // diffIndex stays 0 when no index matches; old [a,b,c] and new [a,d] give onLeave for c, b, a,
    // then onEnter for a, d. A route at diffIndex that the new chain does not share is left too.
    val offChildren = oldChildren.subList(diffIndex, oldChildren.size)
    if (offChildren.size > 1 || offChildren[0] != newChildren[diffIndex]) {
      // leave the old chain from the deepest route upwards
      offChildren.windowed(2, 1, true).reversed().forEach { pair ->
        GlobalScope.launch(Dispatchers.Main) {
          val next = pair.getOrNull(1)
          // Each pair is joined, so callbacks run one at a time on Main; the last route gets a
          // null next.
          pair[0].component.onLeave(next?.path, next?.component)
        }.join()
      }
    }

    val sliced = newChildren.subList(diffIndex, newChildren.size)
    // Nothing is entered when the route stays the same; a parent whose child was left is entered
    // again as the last route.
    if (sliced.size <= 1 && oldRoute == newRoute) return
    sliced.windowed(2, 1, true).forEach { pair ->
      GlobalScope.launch(Dispatchers.Main) {
        val current = pair[0]
        val next = pair.getOrNull(1)
        current.component.onEnter(next?.path, next?.component, params)
      }.join()
    }
  }

  companion object {
    fun build(cb: RoutesBuilder.() -> Unit): KoRouter {
      return KoRouter(RoutesBuilder.build(cb))
    }
  }

  class RoutesBuilder {
    fun addRoute(path: String, cb: RouteBuilder.() -> Unit) {
      routes.add(RouteBuilder.build(path, cb).build())
    }

    private val routes = mutableListOf<Route>()

    companion object {
      fun build(cb: RoutesBuilder.() -> Unit): List<Route> = RoutesBuilder().apply(cb).routes
    }
  }

  class RouteBuilder {
    lateinit var path: String
    lateinit var name: String
    lateinit var component: Component
    private var children: List<Route>? = null

    fun children(cb: RoutesBuilder.() -> Unit) {
      children = RoutesBuilder.build(cb)
    }

    /**
     * Throws UninitializedPropertyAccessException if the block left name or component unset;
     * children stay null unless children {} was called.
     */
    fun build() = Route(path, name, component, children)

    companion object {
      fun build(path: String, cb: RouteBuilder.() -> Unit) = RouteBuilder().apply {
        this.path = path
        cb()
      }
    }
  }
}
