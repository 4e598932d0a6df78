/*
 * Integer codes that name which alert or action follows a view: no action, one of three alerts, or
 * forcing the app to exit.
 */
package jp.dorravel.loc.torsania.app.info;

public class AlertViewActionType {
	public static final int NoAction = 0;							// アクションなし
	public static final int ShowRegisterAlert = 1;				// ユーザー情報を登録させるAlertを出現させる
	public static final int ShowTwitterAlert = 2;				// Twitterを表示
	public static final int ShowLinkSuccessAlert = 3;		// 連携成功Alertを出現させる
	public static final int ApplicationExit = 666;				// 強制アプリケーション終了
}
