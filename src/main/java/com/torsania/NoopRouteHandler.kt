package com.torsania

import me.eltetec.korouter.Component

/**
 * Both overloads ignore all arguments; it serves "map", "map/:profile" and "start".
 */
class NoopRouteHandler : Component {
    override fun onLeave(path: String?, handler: Component?) {
    }

    override fun onEnter(path: String?, handler: Component?, params: Map<String, String>?) {
    }
}
