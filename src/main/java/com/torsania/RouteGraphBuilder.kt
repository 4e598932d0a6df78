/*
 * Describes the route tree handed to KoRouter: a root with an empty path holds the given component
 * and has children for index, top, map, start and webview, some of which nest dialog routes.
 * Components are looked up by key with getValue, which throws NoSuchElementException for an absent
 * key, so the keys here and in AppBootstrap.buildRouter must agree. Several routes share one
 * instance; for example, the same top component serves "/", "top" and "start/launch".
 */
package com.torsania

import me.eltetec.korouter.Component
import me.eltetec.korouter.KoRouter

class RouteGraphBuilder(private val component: Component, private val routes: Map<String, Component>) :
    (KoRouter.RoutesBuilder) -> Unit {

    override fun invoke(receiver: KoRouter.RoutesBuilder) {
        with(receiver) {
            // The root has an empty path and name and uses the root component passed in, so every
            // other route sits beneath it.
            addRoute("") {
                name = ""
                component = this@RouteGraphBuilder.component
                children {
                    // The index route shows the same top instance as the "top" route.
                    addRoute("/") {
                        name = "index"
                        component = routes.getValue("top")
                    }
                    addRoute("top") {
                        name = "top"
                        component = routes.getValue("top")
                        children {
                            // This cacheClear dialog instance is also the one used under webview.
                            addRoute("cacheClear") {
                                name = "cacheClear"
                                component = routes.getValue("cacheClearDialog")
                            }
                            addRoute("environment") {
                                name = "environment"
                                component = routes.getValue("envDialog")
                            }
                        }
                    }
                    addRoute("map") {
                        // the route's name is taken from its path
                        name = this.path
                        // Both map and its child use the no-op handler, so entering them shows no
                        // screen of their own.
                        component = routes.getValue("none")
                        children {
                            addRoute(":profile") {
                                name = "profile"
                                component = routes.getValue("none")
                            }
                        }
                    }
                    addRoute("start") {
                        name = "start"
                        component = routes.getValue("none")
                        children {
                            // Launch shows the top component, while its start parent uses the
                            // no-op handler.
                            addRoute("launch") {
                                name = "launch"
                                component = routes.getValue("top")
                            }
                        }
                    }
                    addRoute("webview") {
                        name = "webview"
                        component = routes.getValue("webview")
                        children {
                            addRoute("permission") {
                                name = "permission"
                                component = routes.getValue("permissionDialog")
                            }
                            addRoute("soundConfig") {
                                name = "soundConfig"
                                component = routes.getValue("soundConfigDialog")
                            }
                            addRoute("cacheClear") {
                                name = "cacheClear"
                                component = routes.getValue("cacheClearDialog")
                            }
                            addRoute("snsConnection") {
                                name = "snsConnection"
                                component = routes.getValue("snsConnectionDialog")
                            }
                        }
                    }
                }
            }
        }
    }
}
