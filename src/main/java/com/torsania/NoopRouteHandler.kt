package com.torsania

import me.eltetec.korouter.d

/**
 * Both overloads ignore all arguments; it serves "map", "map/:profile" and "start".
 */
class NoopRouteHandler : d {
    override fun a(path: String, handler: d) {
    }

    override fun a(path: String, handler: d, params: Map<String, String>) {
    }
}
