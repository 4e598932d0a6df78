package me.eltetec.korouter

/**
 * What a route enters and leaves. The router calls a route's component with the child route that
 * it enters or leaves (its path and component; both null for the last route of the chain).
 */
interface Component {
  fun onEnter(path: String?, component: Component?, params: Map<String, String>?)

  fun onLeave(path: String?, component: Component?)
}
