/*
 * Declares the operations a page can ask of the native side. Being declared here does not make a
 * method reachable, since InvokeResponseFactory registers only those public methods of the
 * implementing class that themselves carry NativeCallInterface. Every parameter and result is a
 * String, so the reflective call can fill the arguments straight from query values and write the
 * result as the reply body.
 */
package jp.dorravel.loc.torsania.app.webkit.model;

/**
 * The native features a JsView offers the page. Each method is called through the uriPath of its
 * {@link NativeCallInterface}, takes the query values in order as its String arguments and returns
 * the body of the reply.
 */
public interface JsObjectInterface {
    /**
     * init returns nothing, so a call made through InvokeResponseFactory gets an empty body, not
     * "{}".
     */
    void init();

    String getAuthHeader();

    String startCheckin(String filter_accuracy, String filter_location_update_term,
                        String period, String filter_similar_distance);

    String playCv(String cv_id);

    String stopCv();

    String playBgm(String name_en);

    String stopBgm();

    String playSe(String name_en);

    String stopSe();

    String purchase(String product_id, String callback_url);

    String getPrice(String sku);

    String getPurchaseData();

    String sendLtvFoxTutorial();

    String loadUrlPath(String path);

    String clearCache();

    String setHeaderEnabled(String enabled_fg);

    String setTickerBoardDescription(String ticker_description);

    String setHeaderVisibility(String visible);

    String setHeaderBannerVisibility(String visible);

    /**
     * Arguments bind by position, not by name: a query of animation_fg=0&visible=1 hands "0" to
     * visible.
     */
    String setGlobalNavigationVisibility(String visible, String animation_fg);

    String setGlobalNavigationButtonEnabled(String enable_fg, String button_type);

    String setTopicPathEnabled(String enable_fg);

    String setTopicPathDescription(String description);

    String startBgAnimation();

    String stopBgAnimation();

    String isWebViewVisible();

    String ping();

    String getAppVersion();

    String exit();

    String startBackup();

    String postTweet(String message);

    String test(String testKey);

    String showMapFromPath(String path);

    String showSoundConfigDialog();

    String openCacheClearDialog();

    String openExternalBrowser(String path);

    String trackByRepro(String eventName);

    String profileByRepro(String labelName, String value, String valueType);

    String startPurchaseRestore();

    String openDeeplinkOrExternalBrowser(String deeplink, String external_browser_link);
}
