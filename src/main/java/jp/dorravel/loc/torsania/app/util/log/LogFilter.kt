/*
 * Single-method predicate deciding whether a log with the given value is accepted.
 */
package jp.dorravel.loc.torsania.app.util.log

interface LogFilter<T> {

    fun isAcceptLog(logDat: T): Boolean
}
