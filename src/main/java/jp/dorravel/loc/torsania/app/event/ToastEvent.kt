/*
 * Carries one non-null message string; copy and equality come from the data class.
 */
package jp.dorravel.loc.torsania.app.event

data class ToastEvent(val message: String) {
}
