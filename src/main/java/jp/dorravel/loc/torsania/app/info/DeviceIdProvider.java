/*
 * Stores and reads a user RID in the app's default shared preferences. The key gets a suffix from
 * the SERVER_PREFIX config value unless that value is "release", so each server environment keeps
 * its own RID. Writes go through setUserRid, which retries the commit, and saveAuthorizeResult
 * feeds it the RID from an authorization result.
 */
package jp.dorravel.loc.torsania.app.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.dorravel.loc.torsania.app.info.AppConfig.AppConfig;
import jp.dorravel.loc.torsania.app.model.auth.Authorizer;
import jp.dorravel.loc.torsania.app.util.TryRunnable;
import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel;

public class DeviceIdProvider {
	private final static String KEY_USER_RID = "user_info.user_rid";
	private Context mContext;

	public DeviceIdProvider(Context context) {
		mContext = context;
	}

	/**
	 * Get Save User RID
	 *
	 * @return User RID
	 */
	public String getUserRid() {
		// Returns an empty string, not null, when no RID is saved under the current environment's
		// key.
		return pref().getString(getPrefSaveKey(), "");
	}

	/**
	 * Set User RID
	 *
	 * @param appRid
	 *            User RID
	 * @return true or false(save success or failed)
	 */
	public boolean setUserRid(final String appRid) {
		final SharedPreferences.Editor editor = pref().edit();
		editor.putString(getPrefSaveKey(), appRid);

		// commit writes synchronously and reports success; TryRunnable.retry(3) repeats it, and
		// its boolean is returned.
		return new TryRunnable() {
			@Override
			public boolean run() {
				return editor.commit();
			}
		}.retry(3);
	}

	/**
	 * 保存用に加工してKeyを取得
	 *
	 * @return String Key
	 */
	private String getPrefSaveKey() {
		String key = KEY_USER_RID;

		final String rootValue = AppConfig.getString("SERVER_PREFIX");

		AppLog.logd(AppLogChannel.DEBUG, "DeviceIdProvider.getPrefSaveKey: rootValue:%s", rootValue);
		// Example: SERVER_PREFIX "dev" gives the key "user_info.user_rid_dev", while "release"
		// leaves "user_info.user_rid" unchanged.
		if (!rootValue.equals("release")) {
			key = key + "_" + rootValue;
		}

		return key;
	}

	/**
	 * AuthorizeResultを保存する
	 */
	public synchronized boolean saveAuthorizeResult(Authorizer.Result result) {
		return setUserRid(result.getUserRid());
	}


	/**
	 * Prefernceを取得
	 */
	private SharedPreferences pref() {
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}
}
