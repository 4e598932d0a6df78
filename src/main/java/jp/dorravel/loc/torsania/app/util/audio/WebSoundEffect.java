/*
 * Names the sound effects and resolves each to an asset path in the se directory, for example
 * sample to "Application/sound/se/sample.ogg".
 */
package jp.dorravel.loc.torsania.app.util.audio;

public enum WebSoundEffect {

    /**
     * サンプル
     */
	sample ;
	
	
	private final static String DIR = "Application/sound/se/";
	private final static String EXTENSION = ".ogg";
	
	private final static String SAMPLE = "sample";
	
	/**
	 * Asset上のパス文字列を返す
	 * @return Assetパス文字列
	 */
	public String getAssetPath() {
		if (equals(sample)) {
			return DIR + SAMPLE + EXTENSION;
		} else {
			return null;
		}
	}

	/**
	 * 列挙子のNameから生成
	 * @param name 列挙子のname
	 * @return 列挙子
	 */
	public static WebSoundEffect fromString(String name) {
		// An unknown or differently cased name throws IllegalArgumentException.
		return valueOf(name);
	}
}
