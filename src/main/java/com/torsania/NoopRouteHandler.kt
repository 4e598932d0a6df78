/*
 * Component whose enter and leave hooks do nothing, so routes can exist without a screen of their
 * own.
 */
package com.torsania

import me.eltetec.korouter.Component

class NoopRouteHandler : Component {
    override fun onLeave(path: String?, component: Component?) {
    }

    override fun onEnter(path: String?, component: Component?, params: Map<String, String>?) {
    }
}
