/*
 * Names the background music tracks and turns each into an asset path. SoundPlayer.open() reads
 * that path from assets because it has no leading slash; sample gives
 * "Application/sound/bgm/sample.ogg".
 */
package jp.dorravel.loc.torsania.app.util.audio;

public enum WebBackgroundMusic {

    /**
     * サンプル
     */
    sample ;


    private final static String DIR = "Application/sound/bgm/";
    private final static String EXTENSION = ".ogg";

    private final static String BGM_MAIN = "sample";

    /**
     * Asset上のパス文字列を返す
     * @return Assetパス文字列
     */
    public String getAssetPath() {
        if (equals(sample)) {
            return DIR + BGM_MAIN + EXTENSION;
        } else {
            return null;
        }
    }

    /**
     * 列挙子のNameから生成
     * @param name 列挙子のname
     * @return 列挙子
     */
    public static WebBackgroundMusic fromString(String name) {
        // Names are case sensitive, and an unknown one throws instead of returning null.
        return valueOf(name);
    }
}
