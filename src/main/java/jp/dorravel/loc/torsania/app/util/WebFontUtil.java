package jp.dorravel.loc.torsania.app.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import jp.dorravel.loc.torsania.app.info.AppConfig.AppConfig;
import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel;

/**
 * Webフォントの読み込み.
 * <p>
 * The page's font URLs (INDEX_URL + "/font/" + file name) are served from the APK's assets under
 * "fonts/"; any query is cut off.
 */
public class WebFontUtil {

    private static final String FONT_PATH = "/font/";
    private static final String ASSET_DIR = "fonts/";

    /**
     * Read each time, since INDEX_URL is known only once AppConfig is set up.
     */
    private String getFontBaseUrl() {
        return AppConfig.getString("INDEX_URL") + FONT_PATH;
    }

    public boolean isWebFontUrl(String url) {
        return url != null && url.startsWith(getFontBaseUrl());
    }

    /**
     * @return the asset's stream, or null when the URL names no font or the asset is missing
     */
    public InputStream getWebFontStream(Context context, String url) {
        if (!isWebFontUrl(url)) return null;
        int endIdx = url.indexOf('?');
        if (endIdx < 0) endIdx = url.length();
        String fontName = ASSET_DIR + url.substring(getFontBaseUrl().length(), endIdx);
        try {
            return context.getResources().getAssets().open(fontName);
        } catch (IOException e) {
            AppLog.loge(AppLogChannel.ERROR, "[web_font] not found : %s", fontName);
            return null;
        }
    }
}
