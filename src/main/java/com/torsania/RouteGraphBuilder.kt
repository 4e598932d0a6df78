package com.torsania

import me.eltetec.korouter.b
import me.eltetec.korouter.d

/**
 * Every lookup uses getValue, so each key used here must exist in routes or building throws
 * NoSuchElementException.
 */
class RouteGraphBuilder(private val component: d, private val routes: Map<String, d>) :
    (b.a) -> Unit {

    override fun invoke(receiver: b.a) {
        with(receiver) {
            a("") {
                a("")
                a(this@RouteGraphBuilder.component)
                a {
                    a("/") {
                        a("index")
                        // The same "top" instance is also used by "top" and "start/launch", so all
                        // three paths share one handler.
                        a(routes.getValue("top"))
                    }
                    a("top") {
                        a("top")
                        a(routes.getValue("top"))
                        a {
                            a("cacheClear") {
                                a("cacheClear")
                                // This is the same cacheClearDialog instance that is also
                                // registered under "webview/cacheClear".
                                a(routes.getValue("cacheClearDialog"))
                            }
                            a("environment") {
                                a("environment")
                                a(routes.getValue("envDialog"))
                            }
                        }
                    }
                    a("map") {
                        // the route's name is taken from its path
                        a(this.b())
                        // "none" is a NoopRouteHandler, so this path and its children ignore all
                        // calls.
                        a(routes.getValue("none"))
                        a {
                            a(":profile") {
                                a("profile")
                                a(routes.getValue("none"))
                            }
                        }
                    }
                    a("start") {
                        a("start")
                        // "start" itself uses the no-op handler, while its "launch" child uses the
                        // shared "top" handler.
                        a(routes.getValue("none"))
                        a {
                            a("launch") {
                                a("launch")
                                a(routes.getValue("top"))
                            }
                        }
                    }
                    a("webview") {
                        a("webview")
                        a(routes.getValue("webview"))
                        a {
                            a("permission") {
                                a("permission")
                                a(routes.getValue("permissionDialog"))
                            }
                            a("soundConfig") {
                                a("soundConfig")
                                a(routes.getValue("soundConfigDialog"))
                            }
                            a("cacheClear") {
                                a("cacheClear")
                                // This is the same instance as "top/cacheClear", so state is
                                // shared between the two paths.
                                a(routes.getValue("cacheClearDialog"))
                            }
                            a("snsConnection") {
                                a("snsConnection")
                                a(routes.getValue("snsConnectionDialog"))
                            }
                        }
                    }
                }
            }
        }
    }
}
