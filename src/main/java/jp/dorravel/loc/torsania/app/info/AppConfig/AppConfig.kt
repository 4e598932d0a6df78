package jp.dorravel.loc.torsania.app.info.AppConfig

import android.content.Context

import java.util.Locale

import com.torsania.headers.AppSession

import jp.dorravel.loc.torsania.R

/**
 * Call initAppConfig first. Until then every spec array is empty, so getString returns the text
 * "null" (or null for staging). The server URLs (INDEX_URL, SITE_DOMAIN, BONDS_URL) are not read
 * from the arrays: they come from the session's environment, so the session must be initialized.
 */
object AppConfig {
    @JvmStatic
    val maxRetryCount = 3
    @JvmStatic
    var defaultMfServerSpec = arrayOf<String>()
    @JvmStatic
    var defaultAtwServerSpec = arrayOf<String>()
    @JvmStatic
    var stagingServerSpec = arrayOf<String>()
    @JvmStatic
    var mfEnvNames = arrayOf<String>()
    @JvmStatic
    var atwEnvNames = arrayOf<String>()
    @JvmStatic
    var envName = "default"
    @JvmStatic
    var isRooted = false
    @JvmStatic
    var hasUseCrossWalk = true

    // デバッグ判定
    @JvmStatic
    fun isDebug(): Boolean = getString(ConfigKey.DEBUG.toString()) == "true"

    @JvmStatic
    fun initAppConfig(context: Context) {
        defaultMfServerSpec = load(R.array.server_spec_mf_default, context)
        defaultAtwServerSpec = load(R.array.server_spec_atw_default, context)
        stagingServerSpec = load(R.array.server_spec_staging, context)
        mfEnvNames = context.resources.getStringArray(R.array.names_env_mf)
        atwEnvNames = context.resources.getStringArray(R.array.names_env_atw)
    }

    @JvmStatic
    fun load(key: Int, context: Context): Array<String> {
        return context.resources.getStringArray(key)
    }

    // すべての環境名の取得
    @JvmStatic
    fun loadAllEnvNames(): Array<String> {
        // mf names come first, then atw names. Duplicates are kept.
        return mfEnvNames + atwEnvNames
    }

    // 現在の環境名に応じたサーバー設定値を取得する
    @JvmStatic
    fun getString(keyString: String): String? {
        // Throws IllegalArgumentException when keyString is not a ConfigKey constant name.
        var key = ConfigKey.valueOf(keyString)
        // The server URLs come from the program's current environment, as for the newer requests.
        serverUrl(key)?.let { return it }
        return if (envName == "staging") {
            // The staging entry is returned as is, with no substitution, and is null when the
            // index is out of range.
            stagingServerSpec.getOrNull(key.index)
        } else if (atwEnvNames.contains(envName)) {
            // For envName "dev1", "api-default" becomes "api-dev1" and "DEFAULT_X" becomes
            // "DEV1_X". A missing entry gives the text "null".
            defaultAtwServerSpec.getOrNull(key.index)?.replace("default", envName)
                ?.replace("DEFAULT", envName.uppercase(Locale.getDefault())) ?: "null"
        } else {
            // This branch covers every name not listed for atw, including "default".
            defaultMfServerSpec.getOrNull(key.index)?.replace("default", envName)
                ?.replace("DEFAULT", envName.uppercase(Locale.getDefault())) ?: "null"
        }
    }

    private fun serverUrl(key: ConfigKey): String? {
        val environment = AppSession.getInstance().environment
        return when (key) {
            ConfigKey.INDEX_URL -> environment.appEntry.toString().trimEnd('/')
            ConfigKey.SITE_DOMAIN -> environment.siteEntry.host
            ConfigKey.BONDS_URL -> environment.bondsEntry.toString().trimEnd('/')
            else -> null
        }
    }

    // サーバー設定配列のインデックス
    private enum class ConfigKey(val index: Int) {
        DEBUG(0),
        SERVER_PREFIX(1),
        INDEX_URL(2),
        SITE_DOMAIN(3),
        BONDS_URL(4);
    }
}
