/*
 * Callback interface for a location tracker: one method delivers coordinates as strings, and the
 * others ask the implementer to show a toast or an alert about Play Services, GPS settings or mock
 * locations.
 */
package jp.dorravel.loc.torsania.app.model.gps;

import java.util.EventListener;

public interface DencoGPSTrakcerListener extends EventListener {
	/**
	 * 位置送信イベント
	 */
	public void sendLocation(String latitude, String longitude);

	/**
	 * トースト送信イベント
	 */
	public void showToast(String title, String message);

	/**
	 * Google Play Services設定画面表示アラートを知らせる
	 */
	public void showGooglePlayServicesSettingsAlert();

	/**
	 * GPS設定画面表示アラートを知らせる
	 */
	public void showGPSSettingsAlert();

	/**
	 * モックアプリ設定画面表示アラートを知らせる
	 */
	public void showMockLocationAlert();
}
