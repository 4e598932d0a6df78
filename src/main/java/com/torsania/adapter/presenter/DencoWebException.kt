/*
 * Builds its message from status, text and url, for example "WebException[404]: Not Found at /a".
 */
package com.torsania.adapter.presenter

class DencoWebException(message: String, statusCode: Int, url: String) : DencoException() {
    private val text = "WebException[$statusCode]: $message at $url"

    override val message: String?
        get() = this.text
}
