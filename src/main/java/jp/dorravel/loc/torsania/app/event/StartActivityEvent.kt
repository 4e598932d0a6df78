/*
 * Carries one Intent; beyond that, only data-class copy and equality exist.
 */
package jp.dorravel.loc.torsania.app.event

import android.content.Intent

data class StartActivityEvent(val intent: Intent) {
}
