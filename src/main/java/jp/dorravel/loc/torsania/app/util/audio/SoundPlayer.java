/*
 * Wraps one Android MediaPlayer at a time to play a sound from an absolute file path or from an
 * app asset. play() releases any current player, opens the source through open() and prepares it
 * asynchronously. onPrepared() then starts playback, and onCompletion() marks the sound finished,
 * which blocks resume(). The player, volume and finished flag are shared by every method, and each
 * play or duration query first stops and releases the previous player. Subclasses choose looping
 * in setConfig() and may supply the player through createPlayer().
 */
package jp.dorravel.loc.torsania.app.util.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import jp.dorravel.loc.torsania.app.util.log.AppLog;

public class SoundPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    /**
     * 再生が終了したらtrue ; 準備完了で再生を開始したらfalse
     */
    private boolean mIsFinished;

	/**
	 * MEDIA PLAYER
	 */
	private MediaPlayer mMediaPlayer;

	/**
	 * AppContext
	 */
	private Context mContext;

	/**
	 * 音量
	 */
	private float mVolume;
	
	/**
	 * コンストラクタ
	 * @param context
	 */
	public SoundPlayer(Context context){
        // The context is used only by open(), to reach the asset manager for relative names.
        // Volume starts at full (1.0) and is kept across players, so each new player gets it.
        mContext = context;
        mVolume = 1.0f;

        mIsFinished = false;
	}

    /**
     * MediaPlayerオブジェクトを生成する
     * @return 生成したMediaPlayerオブジェクト
     */
    protected MediaPlayer createPlayer() {
        return new MediaPlayer();
    }

	/**
	 * 音声を再生します
	 * @param fileName ファイル名
	 * @return 再生可否
	 */
	public boolean play(String fileName) {
        boolean result = true;
        AppLog.logd(256, "[sound_player] play %s", fileName);

        // Releasing the previous player first keeps at most one sound playing per instance.
        stop();
        try {
            mMediaPlayer = open(fileName);

            // Listeners are attached before prepareAsync(), so the prepared callback that starts
            // playback reaches this object.
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);

            // Preparation runs in the background and play() returns before any sound starts, so a
            // true result means only that the source opened.
            mMediaPlayer.prepareAsync();

            // 再度 volume をセットする
            setVolume(mVolume);
            setConfig(mMediaPlayer);

        } catch (IOException  e) {
            // Only IOException from open() is caught, so an unreadable source makes play() return
            // false with no player kept.
            e.printStackTrace();
            stop();

            result = false;
        }
        return result;
	}

    /**
     * 音声ファイルの再生時間を返す
     * @param audioFile audioファイル
     * @param defaultValue 取得できなかったときのデフォルト値
     * @return 再生時間
     */
    public long getDurationTime(String audioFile, long defaultValue) {
        // Any sound currently playing is released, because the measuring player takes over
        // mMediaPlayer.
        stop();

        long result = 0;
        try {
            mMediaPlayer = open(audioFile);
            // Unlike play(), this prepares synchronously, so the duration is available on the next
            // line. The player is released right after and start() is never called, so nothing is
            // heard. The duration is in milliseconds, for example 3000 for a three-second clip.
            mMediaPlayer.prepare();

            result = mMediaPlayer.getDuration();
            stop();

        } catch (IOException e) {
            e.printStackTrace();
            stop();
            // The fallback is returned only on IOException, such as an absolute path that does not
            // exist.
            result = defaultValue;
        }

        return result;
    }

	/**
     * 音声ファイルをオープンし、MediaPlayerを返します
     * @param fileName ファイル名（フルパスもしくはAssets配下のファイル）
     * @return 展開されたMediaPlayer
     */
	protected MediaPlayer open(String fileName) throws IOException {

        // 末尾が .zip の場合は、zip を外す
        if (fileName.toLowerCase().endsWith(".zip")) {
            // For example, "se.ogg.ZIP" becomes "se.ogg": the check ignores case and four
            // characters are cut.
            fileName = fileName.substring(0, fileName.length()-4);
            AppLog.logd(256, "[sound_player] !! zip extension removed : %s", fileName);
        }

        MediaPlayer mediaPlayer = createPlayer();

        // A leading slash selects an absolute file on disk. Any other name is read from the app's
        // assets, such as the enum paths like "Application/sound/se/sample.ogg".
        if (fileName.startsWith("/")) {
            File file = new File(fileName);
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                mediaPlayer.setDataSource(fis.getFD());
                // MediaPlayer allows the caller to close the descriptor once setDataSource()
                // returns.
                fis.close();
            } else {
                throw new IOException(String.format("file not exist: %s", file.getPath()));
            }
        } else {
            // The start offset and length select this asset's bytes within the descriptor that
            // openFd() returns.
            AssetFileDescriptor fd = mContext.getAssets().openFd(fileName);
            mediaPlayer.setDataSource(
                    fd.getFileDescriptor(),
                    fd.getStartOffset(),
                    fd.getLength());
            fd.close();
        }

		return mediaPlayer;
	}

    /**
     * MediaPlayerに設定を行う（オーディオタイプの設定など）
     * @param player 設定行う対象プレイヤー
     */
    protected void setConfig(MediaPlayer player) {
        // Both subclasses call this first and then set looping. STREAM_MUSIC puts playback under
        // the media volume.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

	/**
	 * 音声を停止します
	 * @return 正常に停止が行われた場合のみtrueを返します
	 */
	public boolean stop(){
		boolean result = false;
		if(mMediaPlayer != null){
			// stop() is called only while playing. reset() and release() then free the player, and
			// the field is nulled so later calls see no player.
			if(mMediaPlayer.isPlaying()) mMediaPlayer.stop();
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
			
			result = true;
		}

		return result;
	}

    /**
     * 音声再生を再開します
     * ※再生終了時の再開はできません
     * @return 正常に再開できたらtrue;できなかったらfalse
     */
    public boolean resume() {
        boolean result = false;

        // Resuming needs a paused player whose sound has not completed. After completion the flag
        // stays true until a new play() reaches onPrepared().
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying() && !mIsFinished) {
            mMediaPlayer.start();
            result = true;
        }

        return result;
    }

    /**
	 * 音声を一時停止します
	 * @return 正常に停止が行われた場合のみtrueを返します
	 */
	public boolean pause(){
		boolean result = false;

		if(mMediaPlayer != null){
			// Returns true whenever a player exists, even if it was not playing.
			mMediaPlayer.pause();
			
			result = true;
		}

		return result;
	}
	
	/**
	 * 再生中判定
	 * @return 再生中の場合のみ trueを返します
	 */
	public boolean isPlaying(){
		return (mMediaPlayer == null) ? false : mMediaPlayer.isPlaying();
	}
	
	/**
	 * 音量設定
	 * @param volume
	 */
	public void setVolume(float volume){
        AppLog.logd(256, "[sound_player] setVolume %f", volume);

        // The value is clamped to 0..1 and stored even with no player, so the next play() applies
        // it. For example, 1.5 becomes 1 and -0.2 becomes 0. The same value goes to the left and
        // right channels.
        if(volume < 0) volume = 0;
        if(volume > 1) volume = 1;
        mVolume = volume;

        if(mMediaPlayer != null){
            mMediaPlayer.setVolume(volume, volume);
        }
	}
	
	/**
	 * 音量取得
	 * @return
	 */
    public float getVolume() {
        AppLog.logd(256, "[sound_player] getVolume %f", mVolume);
        return mVolume;
    }

    /**
     * MediaPlayer初期化完了時イベント
     * @param mediaPlayer android.media.MediaPlayer
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        AppLog.logd(256, "[sound_player] onPrepared");

        if (mediaPlayer != null) {
            try {
                // Clearing the flag here, not in play(), is what lets resume() work again once a
                // new sound is prepared.
                mIsFinished = false;

                // A failure to start is only logged, because play() has already returned true by
                // this point.
                mediaPlayer.start();

            } catch (Exception e) {
                AppLog.loge(256, "[sound_player] Exception raise when start SoundPlayer : %s" ,e.getMessage());

                e.printStackTrace();
            }
        }
    }

    /**
     * MediaPlayerプレイヤー エラーイベント
     * @param mediaPlayer player
     * @param what error id
     * @param extra error extra id
     * @return エラー結果を通知（ true:反映 , false:通知のみ}
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        String whatName = "-";
        String extraName = "-";


        // Codes are mapped to names only for the log message; unlisted values stay "-".
        switch(what){
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                whatName = "unknown";
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                whatName = "server_died";
                break;
        }

        switch(extra){
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                extraName = "timed_out";
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                extraName = "io";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                extraName = "malformed";
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                extraName = "unsupported";
                break;
        }

        AppLog.logd(256, "[sound_player] onError what:%s extra:%s", whatName, extraName);

        // Returning false tells MediaPlayer that the error was not handled, which makes it call
        // onCompletion(), so the sound is then treated as finished.
        return false;
    }

    /**
     * MediaPlayerで再生終了通知
     * @param mediaPlayer
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mIsFinished = true;

        AppLog.logd(256, "[sound_player] onComplete");
    }
}
