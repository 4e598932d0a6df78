package jp.dorravel.loc.torsania.app.activity;

import android.content.Intent;
import android.media.AudioManager;

import jp.dorravel.loc.torsania.app.info.AppConfig.SettingsHolder;
import jp.dorravel.loc.torsania.app.util.SoundPlayer;

/**
 * Base of the launcher screen: the ad SDK hooks of AdvertisementSdkActivity, the sound set up from
 * the saved sound settings, and the app's other screens started with the sound left as it is.
 */
public abstract class BaseActivity extends AdvertisementSdkActivity {

    /**
     * Sets the sound façade up from the saved settings: the volumes, and sound on only when the
     * setting is on and no other music player is playing (as the sound settings dialog does).
     */
    protected void initAudioProcess() {
        SettingsHolder settings = SettingsHolder.instance;
        settings.init(getApplicationContext());
        SoundPlayer.init(getApplicationContext());
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        SoundPlayer.setEnabled(settings.isSoundEnabled() && !audioManager.isMusicActive());
        SoundPlayer.setVolume(settings.getVolume(settings.getBgmTag()), settings.getBgmTag());
        SoundPlayer.setVolume(settings.getVolume(settings.getSeTag()), settings.getSeTag());
    }

    /**
     * Starts another screen of the app and leaves the sound as it is: whatever plays goes on
     * playing.
     */
    public void startActivityWithMaintainAudioStatus(Intent intent) {
        startActivity(intent);
    }
}
