/*
 * Exposes an optional code as its message: code 3 yields "（code: 3）", and null yields an empty
 * message.
 */
package com.torsania.adapter.presenter

class DencoPurchaseUpdatedResultNotOkException(private val code: Int?) : DencoException() {
    private val text = if (code == null) {
        ""
    } else {
        "（code: $code）"
    }

    override val message: String?
        get() = text
}
