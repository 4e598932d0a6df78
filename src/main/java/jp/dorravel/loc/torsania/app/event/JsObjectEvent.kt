/*
 * Carries a single JsObjectEventCase; eventCase is a var and can be reassigned.
 */
package jp.dorravel.loc.torsania.app.event

data class JsObjectEvent(var eventCase: JsObjectEventCase) {
}
