package jp.dorravel.loc.torsania.app.activity

import androidx.fragment.app.FragmentActivity

/**
 * Base of the map screen: a FragmentActivity, for the map fragment in its layout.
 */
open class BaseMapsActivity : FragmentActivity() {

    /**
     * Closes the screen and leaves the sound as it is: whatever plays goes on playing.
     */
    fun finishWithMaintainAudioStatus() {
        finish()
    }
}
