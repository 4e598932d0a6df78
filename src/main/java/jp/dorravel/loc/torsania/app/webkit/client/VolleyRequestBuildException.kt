/*
 * Exception subclass that offers only a message constructor.
 */
package jp.dorravel.loc.torsania.app.webkit.client

class VolleyRequestBuildException : Exception {
    constructor(message: String) : super(message) {}
}
