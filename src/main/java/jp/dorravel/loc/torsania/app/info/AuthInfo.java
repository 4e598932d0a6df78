/*
 * Keeps one authorization record per SERVER_PREFIX value: a server-issued UUID token and a random
 * nonce, stored encrypted in the default SharedPreferences. load() builds or reuses the cached
 * instance and attaches a KeyInfo for the same prefix, which supplies the key that encrypts and
 * decrypts the stored JSON. saveAuthorizeResult() stores the token and writes both records. The
 * signature methods HMAC values with a network key derived from the nonce, so load must have run
 * first.
 */
package jp.dorravel.loc.torsania.app.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.security.InvalidKeyException;
import java.util.UUID;

import jp.dorravel.loc.torsania.app.info.AppConfig.AppConfig;
import jp.dorravel.loc.torsania.app.model.auth.Authorizer;
import jp.dorravel.loc.torsania.app.util.TryRunnable;
import jp.dorravel.loc.torsania.app.util.Crypto;
import jp.dorravel.loc.torsania.app.util.Digest;
import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel;

public class AuthInfo {

	/**
	 * Each base is joined with "_" to the SERVER_PREFIX value, so "auth_info_" and "dev" give
	 * "auth_info__dev"; load deletes the old entry, and the new entry holds the encrypted data.
	 */
	private static final String PREF_SAVE_KEY_BASE = "auth_info_";
	private static final String PREF_SAVE_NEW_KEY_BASE = "new_auth_info_";

	@Expose
	private String uuidToken;
	@Expose
	private String nonce;
	
	private Context mContext;
	private KeyInfo mKeyInfo;
	/**
	 * Cached result of load, reused only while its mConfigRootValue still equals the current
	 * SERVER_PREFIX.
	 */
	private static AuthInfo instance;
	private String mConfigRootValue;


	/**
	 * A new record has no token and a fresh random nonce, and it has no key info until load sets
	 * it.
	 */
	private AuthInfo(Context context) {
		mContext = context;
		init();
	}

	private void init() {
		nonce = UUID.randomUUID().toString();
	}

	private static String getOldPrefSaveKey() {
		String rootValue = AppConfig.getString("SERVER_PREFIX");
		return TextUtils.join("_", new String[] { PREF_SAVE_KEY_BASE, rootValue });
	}

	private static String getNewPrefSaveKey() {
		String rootValue = AppConfig.getString("SERVER_PREFIX");
		return TextUtils.join("_", new String[] { PREF_SAVE_NEW_KEY_BASE, rootValue });
	}

	/**
	 * Replaces the nonce in memory only; it is written on the next save, and later signatures use
	 * a network key built from the new nonce.
	 */
	public void update() {
		nonce = UUID.randomUUID().toString();
	}

	/**
	 * Needs mKeyInfo, which load sets; the JSON is encrypted with the device-bound local key
	 * before it is written.
	 */
	public boolean save() {
		return new TryRunnable() {
			@Override
			public boolean run() {
				boolean success = false;
				try {
					SharedPreferences.Editor editor = pref(mContext).edit();
					String data = Crypto.encrypt(mKeyInfo.getNewLocalKey(), toJson());
					editor.putString(getNewPrefSaveKey(), data);
					
					AppLog.logd(AppLogChannel.DEBUG, "AuthInfo.save: save auth_info. data: %s", data);
					
					success = editor.commit();
				} catch (InvalidKeyException e) {
					e.printStackTrace();
				}
				// False means the key was rejected or commit failed; retry(3) on TryRunnable
				// receives this result.
				return success;
			}
		}.retry(3);
	}

	/**
	 * Forces the next load to read preferences again instead of reusing the cache.
	 */
	public static void clearInstance() {
		instance = null;
	}

	public synchronized static AuthInfo load(Context context) {
		String rootValue = AppConfig.getString("SERVER_PREFIX");

		AuthInfo authInfo = null;
		// Reloads when nothing is cached or SERVER_PREFIX has changed since the cached instance
		// was loaded.
		if(instance == null || !instance.getConfigRootValue().equals(rootValue)) {
			// The old entry is removed only when it has content, and it is never read into the
			// record.
			String json = pref(context).getString(getOldPrefSaveKey(), null);
			if(!TextUtils.isEmpty(json)) {
				SharedPreferences.Editor editor = pref(context).edit();
				editor.remove(getOldPrefSaveKey());
				editor.commit();
			}
			
			json = pref(context).getString(getNewPrefSaveKey(), null);

			// KeyInfo is loaded first because its local key decrypts the stored entry.
			KeyInfo keyInfo = KeyInfo.load(context);
			
			if(TextUtils.isEmpty(json)) {
				AppLog.logd(AppLogChannel.DEBUG, "AuthInfo.load: cannot load auth_info. create new id.");
				authInfo = new AuthInfo(context);
			} else {
				try {
					AppLog.logd(AppLogChannel.DEBUG, "AuthInfo.load: loaded auth_info. data: %s", json);
					json = Crypto.decrypt(keyInfo.getNewLocalKey(), json);
				} catch (InvalidKeyException e) {
					// A rejected key becomes an unchecked exception, so load never returns a
					// half-restored record.
					throw new RuntimeException(e);
				}
				// Gson restores only the token and nonce, and the context is reattached here.
				authInfo = getGson().fromJson(json, AuthInfo.class);
				authInfo.setContext(context);
			}
			authInfo.setKeyInfo(keyInfo);
			authInfo.setConfigRootValue(rootValue);
			
			instance = authInfo;
		}
		return instance;
	}
	
	/**
	 * True until an authorization result has set the token.
	 */
	public synchronized boolean isYetAuthorize() {
		return uuidToken == null;
	}
	
	public synchronized boolean saveAuthorizeResult(Authorizer.Result result) {
		setAuthorizeResult(result);
		// The && means KeyInfo is not saved if this record's save fails.
		return this.save() && mKeyInfo.saveAuthorizeResult();
	}

	private void setAuthorizeResult(Authorizer.Result result) {
		this.uuidToken = result.getUuid();
	}

	private static SharedPreferences pref(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String toJson() {
		return getGson().toJson(this);
	}

	private static Gson getGson() {
		GsonBuilder gson = new GsonBuilder();
		return gson.excludeFieldsWithoutExposeAnnotation().create();
	}

	public String getToken() {
		return uuidToken;
	}
	
	/**
	 * HMACs the token with the nonce-based network key; on a rejected key it returns a fixed
	 * marker string instead of throwing.
	 */
	public String getUuidSign() {
		String key = mKeyInfo.getNetworkKey(getNonce());
		String value = uuidToken;
		
		String hash;
		try {
			hash = Digest.hmac(key, value);
		} catch (InvalidKeyException e) {
			AppLog.logd(AppLogChannel.DEBUG, "hmacのアルゴリズムで失敗");
			hash = "Failed_Digest_hmac";
		}
		return hash;
	}

	public String getPlatformSignature(String platformId, String platformNickname, String token, String tokenSecret) {
		String key = mKeyInfo.getNetworkKey(getNonce());
		// The four values are joined with ":", so "7", "neo", "t", "s" are signed as "7:neo:t:s".
		String value = TextUtils.join(":", new String[]{platformId, platformNickname, token, tokenSecret});

		String hash;
		try {
			hash = Digest.hmac(key, value);
		} catch (InvalidKeyException e) {
			AppLog.logd(AppLogChannel.DEBUG, "hmacのアルゴリズムで失敗");
			hash = "Failed_Digest_hmac";
		}
		return hash;
	}

	public String getNonce() {
		return nonce;
	}

	public Context getContext() {
		return mContext;
	}

	public String getConfigRootValue() {
		return mConfigRootValue;
	}

	public void setConfigRootValue(String configRootValue) {
		mConfigRootValue = configRootValue;
	}
	public void setContext(Context context) {
		this.mContext = context;
	}

	public void setKeyInfo(KeyInfo keyinfo) {
		this.mKeyInfo = keyinfo;
	}
}
