package me.eltetec.korouter

class Route(
  val path: String,
  val name: String,
  val component: Component,
  val children: List<Route>?
) {
  var parent: Route? = null
    private set

  init {
    children?.forEach { it.parent = this }
  }

  /** The routes from the root down to this one. */
  fun fullNodes(): List<Route> = (parent?.fullNodes() ?: emptyList()) + this
}
