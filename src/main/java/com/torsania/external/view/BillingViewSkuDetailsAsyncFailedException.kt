/*
 * Exception that reports an optional integer code through its message, empty when none given.
 */
package com.torsania.external.view

class BillingViewSkuDetailsAsyncFailedException(code: Int?) : Exception() {
    override val message: String? by lazy {
        if (code != null) {
            "（code: $code）"
        } else {
            ""
        }
    }
}
