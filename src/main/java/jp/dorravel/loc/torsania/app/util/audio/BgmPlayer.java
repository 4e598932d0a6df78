/*
 * Plays background music through SoundPlayer's loading and playback, adding only looping so that a
 * track restarts when it ends instead of finishing.
 */
package jp.dorravel.loc.torsania.app.util.audio;

import android.content.Context;
import android.media.MediaPlayer;

public class BgmPlayer extends SoundPlayer {

	/**
	 * コンストラクタ
	 * @param context
	 */
	public BgmPlayer(Context context) {
		super(context);
	}
	
	@Override
    protected void setConfig(MediaPlayer player) {
		super.setConfig(player);

        // for background
        player.setLooping(true);
    }

}
