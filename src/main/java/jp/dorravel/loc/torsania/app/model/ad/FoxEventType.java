/*
 * Names the LTV events the app reports. getEventValue maps each one to the numeric ID that
 * FoxClient passes to LtvManager.
 */
package jp.dorravel.loc.torsania.app.model.ad;

/**
 * イベントの種類定義
 */
public enum FoxEventType {
	tutorial_end,
	purchase_end;

	public static int EVENT_VALUE_TUTORIAL_END = 3863;
	public static int EVENT_VALUE_PURCHASE_END = 3864;

	public int getEventValue() {
		int val = 0;
		switch (this) {
			case tutorial_end:
				val = EVENT_VALUE_TUTORIAL_END;
				break;
			case purchase_end:
				val = EVENT_VALUE_PURCHASE_END;
				break;
		}
		return  val;
	}
}
