/*
 * retry calls run up to maxRetryCount times and stops at the first true; a zero or negative count
 * never calls run.
 */
package jp.dorravel.loc.torsania.app.util

abstract class TryRunnable {

    abstract fun run() : Boolean

    fun retry(maxRetryCount: Int): Boolean {
        var retryCount = 0
        while (retryCount < maxRetryCount) {
            if (run()) {
                return true
            }
            retryCount++
        }
        return false
    }
}
