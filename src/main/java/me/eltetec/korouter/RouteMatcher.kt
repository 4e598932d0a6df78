/*
 * Matches a location's path segments against the route tree, consuming segments from the root
 * down. Each child search receives the ":name" parameters bound so far, so a deeper match keeps
 * its parents' parameters. Among matching branches the deepest route is kept, and match throws
 * when none fits; rootRoute throws on an empty list.
 */
package me.eltetec.korouter

class RouteMatcher(private val routes: List<Route>) {

  class Match(val route: Route, val params: Map<String, String>)

  fun rootRoute(): Route = routes.first()

  /**
   * Finds the deepest route whose path segments, from the root down, match the location's;
   * a segment ":name" takes any value and gives the parameter "name".
   */
  @Throws(RouteNotMatchException::class)
  fun match(location: String): Match {
    return find(routes, segments(location), emptyMap())
      ?: throw RouteNotMatchException("no route matches $location")
  }

  private fun find(candidates: List<Route>, rest: List<String>, params: Map<String, String>): Match? {
    var found: Match? = null
    var depth = -1
    for (route in candidates) {
      val own = segments(route.path)
      if (own.size > rest.size) continue
      val bound = params.toMutableMap()
      val matches = own.indices.all { i ->
        when {
          own[i].startsWith(":") -> { bound[own[i].substring(1)] = rest[i]; true }
          else -> own[i] == rest[i]
        }
      }
      if (!matches) continue
      val remaining = rest.drop(own.size)
      val match = route.children?.let { find(it, remaining, bound) }
        ?: if (remaining.isEmpty()) Match(route, bound) else null
      // Depth counts the route and all its ancestors; because the comparison is a strict >, the
      // earlier of two equally deep matches wins.
      if (match != null && match.route.fullNodes().size > depth) {
        found = match
        depth = match.route.fullNodes().size
      }
    }
    return found
  }

  private fun segments(path: String) = path.split("/").filter { it.isNotEmpty() }
}
