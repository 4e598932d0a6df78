/*
 * Derives the keys the authorization data depends on and caches one instance per SERVER_PREFIX
 * value. The local key hashes a fixed string, the app's signing certificate and device
 * identifiers, so stored data decrypts only on the same device and build signature. The network
 * key HMACs the fixed string with the signature and appends a caller's nonce. load removes the
 * older preference entry, decrypts any newer one with a fresh instance's local key and caches the
 * result.
 */
package jp.dorravel.loc.torsania.app.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.security.InvalidKeyException;

import jp.dorravel.loc.torsania.app.info.AppConfig.AppConfig;
import jp.dorravel.loc.torsania.app.util.TryRunnable;
import jp.dorravel.loc.torsania.app.util.Crypto;
import jp.dorravel.loc.torsania.app.util.Digest;
import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel;

final public class KeyInfo {
	/**
	 * Separators for the pieces joined into the network key, the local key source and the device
	 * key.
	 */
	private static final String NETWORK_KEY_SEPARATOR = ";";
	private static final String LOCAL_KEY_SEPARATOR = ":";
	private static final String DEVICE_KEY_SEPARATOR = ",";
	
	/**
	 * Joined with "_" to SERVER_PREFIX, as in "key_new_info__dev"; only the newer key is read.
	 */
	private static final String PREF_SAVE_KEY_BASE = "key_info_";
	private static final String PREF_NEW_SAVE_KEY_BASE = "key_new_info_";
	private Context mContext;
	/**
	 * Local key computed once per instance; a parsed instance starts without it and recomputes it.
	 */
	private String mLocalKeyCache;
	/**
	 * SERVER_PREFIX value this instance was loaded under, compared by load.
	 */
	private String mConfigRootValue;
	
	private static KeyInfo instance;

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	
	public void setContext(Context context) {
		this.mContext = context;
	}

	private KeyInfo(Context context) {
		this.setContext(context);
	}

	private static String getOldPrefSaveKey() {
		String rootValue = AppConfig.getString("SERVER_PREFIX");
		return TextUtils.join("_", new String[] { PREF_SAVE_KEY_BASE, rootValue });
	}

	private static String getNewPrefSaveKey() {
		String rootValue = AppConfig.getString("SERVER_PREFIX");
		return TextUtils.join("_", new String[] { PREF_NEW_SAVE_KEY_BASE, rootValue });
	}

	/**
	 * Fixed string used as one input to both the local key and the network key.
	 */
	private static String getAbsoluteNativeKey() {
		return "0r35-ijd1s,$Z,liY`]f)i9:I,+8ouO%>*Fp97)54s^+5g;eqH(*Gqgc2&fO8#(T6&y2:_Pa)2b8\"69:0.$},\\RyC;U'3";
	}

	/**
	 * First signing certificate as chars; null when none is present or the package lookup fails.
	 */
	private String getApplicationSignature() {
		String signature = null;
		try {
			PackageInfo pkgInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			if(pkgInfo.signatures.length >= 1) {
				signature = pkgInfo.signatures[0].toCharsString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return signature;
	}

	/**
	 * Joins maker, device, serial and Android ID with ",", as in "maker,dev,ser,id", so the key
	 * changes if any of them changes.
	 */
	private String getNewDeviceKey() {
		String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		String deviceKey = TextUtils.join(DEVICE_KEY_SEPARATOR, new String[] {
				Build.MANUFACTURER,
				Build.DEVICE,
				Build.SERIAL,
				androidId
				});
		
		
		return deviceKey;
	}

	/**
	 * Hashes fixedString:signature:deviceKey; the first call computes the key and later calls
	 * return the cache.
	 */
	public String getNewLocalKey() {
		String key;
		if(mLocalKeyCache != null) {
			AppLog.logd(AppLogChannel.DEBUG, "cache");
			key = mLocalKeyCache;
		} else {
			String localKeySource = TextUtils.join(LOCAL_KEY_SEPARATOR, new String[] {
					getAbsoluteNativeKey(),
					getApplicationSignature(),
					getNewDeviceKey()
					});
			AppLog.logd(AppLogChannel.DEBUG, "KeyInfo.getNewLocalKey: localKeySource created");
			key = Digest.hash(localKeySource);
			mLocalKeyCache = key;
		}
		return key;
	}
	
	/**
	 * Returns the HMAC and the nonce joined by ";", as in "h;n1" for nonce "n1"; a rejected key
	 * throws unchecked.
	 */
	public String getNetworkKey(String nonce){
		String hmac;
		try {
			hmac = Digest.hmac(getAbsoluteNativeKey(), getApplicationSignature());
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		}
		return TextUtils.join(NETWORK_KEY_SEPARATOR, new String[] {hmac, nonce});
	}

	public String getConfigRootValue() {
		return mConfigRootValue;
	}

	public void setConfigRootValue(String configRootValue) {
		mConfigRootValue = configRootValue;
	}

	
	public boolean saveAuthorizeResult() {
		return this.save();
	}

	/**
	 * Deletes the older entry only when it holds content.
	 */
	private void removeOldDatas(Context context) {
		String json = pref(context).getString(getOldPrefSaveKey(), null);
		if(!TextUtils.isEmpty(json)) {
			pref(context).edit().remove(getOldPrefSaveKey()).commit();
		}
	}

	public synchronized static KeyInfo load(Context context) {
		String rootValue = AppConfig.getString("SERVER_PREFIX");

		
		KeyInfo keyinfo = null;
		// Reuses the cached instance only when it was loaded under the current prefix.
		if(instance != null && instance.getConfigRootValue().equals(rootValue)) {
			keyinfo = instance;
		} else {
			keyinfo = new KeyInfo(context);
		
			// migrate
			keyinfo.removeOldDatas(context);
			
			// new Authorizer
			String json = pref(context).getString(getNewPrefSaveKey(), null);
			if(TextUtils.isEmpty(json)) {
				AppLog.logd(AppLogChannel.DEBUG, "KeyInfo.load: NOT DATA");
			} else {
				AppLog.logd(AppLogChannel.DEBUG, "KeyInfo.load: New Authorizer");
				try {
					// The fresh instance's local key decrypts the entry, since it depends only on
					// the device and build.
					json = Crypto.decrypt(keyinfo.getNewLocalKey(), json);
				} catch (InvalidKeyException e) {
					throw new RuntimeException(e);
				}
				// KeyInfo has no @Expose fields, so the parsed object gets none of its fields from
				// the JSON; the context and root value are set again below.
				keyinfo = getGson().fromJson(json, KeyInfo.class);
				keyinfo.setContext(context);
			}
			keyinfo.setConfigRootValue(rootValue);
			instance = keyinfo;
		}
		return keyinfo;
	}
	
	public static void clearInstance() {
		instance = null;
	}

	private static SharedPreferences pref(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}


	/**
	 * Encrypts this object's JSON with the local key and writes it under the newer key; run
	 * returns false when the key is rejected or commit fails.
	 */
	public synchronized boolean save() {
		return new TryRunnable() {
			@Override
			public boolean run() {
				boolean success = false;
				try {
					String data = Crypto.encrypt(getNewLocalKey(), toJson());
					AppLog.logd(AppLogChannel.DEBUG, "KeyInfo.save: save key_info. data: %s", data);
					SharedPreferences.Editor editor = pref(mContext).edit();
					editor.putString(getNewPrefSaveKey(), data);
					
					success = editor.commit();
				} catch (InvalidKeyException e) {
					e.printStackTrace();
				}
				return success;
			}
		}.retry(3);
	}

	public String toJson() {
		return getGson().toJson(this);
	}

	private static Gson getGson() {
		GsonBuilder gson = new GsonBuilder();
		// Only @Expose fields are serialized, and dates use DATE_FORMAT.
		return gson.excludeFieldsWithoutExposeAnnotation().setDateFormat(DATE_FORMAT).create();
	}
}
