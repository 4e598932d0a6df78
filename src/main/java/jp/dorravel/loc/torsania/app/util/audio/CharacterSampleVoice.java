/*
 * Maps each character voice constant to its asset path under the voice directory. The only
 * constant, sample, resolves to a fixed file name, and fromString() looks a constant up by its
 * exact name.
 */
package jp.dorravel.loc.torsania.app.util.audio;

/**
 * それぞれのWebキャラクターの音声ファイルを取得するためのEnum
 */
public enum CharacterSampleVoice {

    sample;

    private final static String DIR = "Application/sound/voice/";
    private final static String EXTENSION = ".ogg";

    private final static String SAMPLE = "sample";

    /**
     * 音声のパス文字列取得
     * @param character キャラクター文字列
     * @return 音声パス
     */
    private String getVoicePath(String character) {
        // For example, "sample" gives "Application/sound/voice/sample.ogg".
        StringBuilder builder = new StringBuilder(DIR);
        builder.append(character).append(EXTENSION);

        return builder.toString();
    }

    /**
     * Asset上のパス文字列を返す
     * @return Assetパス文字列
     */
    public String getAssetPath() {
        if (equals(sample)) {
            return getVoicePath(SAMPLE);
        } else {
            return null;
        }
    }

    /**
     * 列挙子のNameから生成
     * @param name 列挙子のname
     * @return 列挙子
     */
    public static CharacterSampleVoice fromString(String name) {
        // valueOf throws IllegalArgumentException for an unknown or differently cased name instead
        // of returning null.
        return valueOf(name);
    }

}
