/*
 * Plays one-shot sound effects. Loading and playback come from SoundPlayer, and the player is set
 * not to loop, so each sound plays once and ends.
 */
package jp.dorravel.loc.torsania.app.util.audio;

import android.content.Context;
import android.media.MediaPlayer;

public class SePlayer extends SoundPlayer {

	/**
	 * コンストラクタ
	 * @param context
	 */
	public SePlayer(Context context) {
		super(context);
	}
	
	@Override
    protected void setConfig(MediaPlayer player) {
		super.setConfig(player);

        // for sound effect
        player.setLooping(false);
    }

}
