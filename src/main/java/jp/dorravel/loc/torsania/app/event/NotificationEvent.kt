/*
 * Holds a key and a param string; equality compares both.
 */
package jp.dorravel.loc.torsania.app.event

data class NotificationEvent(val key: String, val param: String) {
}
