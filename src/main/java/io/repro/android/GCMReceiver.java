/*
 * Receives push broadcasts, filters them, and posts a system notification built from the message
 * extras. onReceive drops intents that have no extras, no rpr_body key, or an id under the repro
 * key that ReceivedIdStore already holds; otherwise it records the id first and then calls
 * showPushNotification. That method fills a Notification.Builder from the title, body and icon
 * lookups. On API 16+ it either loads a big picture asynchronously, falling back to big-text style
 * on failure, or uses big-text directly; below API 16 it posts a basic notification. Each show
 * method ends with applyNotificationAppearance (accent color, sound) and then postNotification,
 * under a tag derived from the message id.
 */
package io.repro.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import io.repro.android.util.ImageLoader;
import io.repro.android.util.ImageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A broadcast receiver for Repro remote push notifications.
 */
public class GCMReceiver extends BroadcastReceiver {

	public static final String URL_BUNDLE_KEY = "rpr_url";
	/**
	 * Extras key holding the message's id; this same string is also used as the notification tag
	 * when the id is absent.
	 */
	public static final String NOTIFICATION_ID_KEY = "repro";

	/**
	 * Shared across calls; each notification draws a fresh random int from it as its notification
	 * id.
	 */
	private final Random random = new Random();

	/**
	 * Used below API 16, where no expanded style exists; the builder already carries title, body,
	 * icons and content intent.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showBasicNotification(Notification.Builder builder, Context context, Bundle bundle, int id) {
		Notification notification = builder.getNotification();
		applyNotificationAppearance(notification, context, bundle);
		postNotification(notification, context, bundle, id);
	}

	/**
	 * Expanded picture view: the title becomes the big content title and the body appears as the
	 * summary under the image.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void showBigPictureNotification(Notification.Builder builder, Context context, Bundle bundle, int id, Bitmap bigPicture) {
		setBigPictureStyle(builder, bigPicture, getTitle(context, bundle), getBody(context, bundle));
		Notification notification = builder.getNotification();
		applyNotificationAppearance(notification, context, bundle);
		postNotification(notification, context, bundle, id);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void showBigTextNotification(Notification.Builder builder, Context context, Bundle bundle, int id) {
		setBigTextStyle(builder, getTitle(context, bundle), getBody(context, bundle));
		Notification notification = builder.getNotification();
		applyNotificationAppearance(notification, context, bundle);
		postNotification(notification, context, bundle, id);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setBigTextStyle(Notification.Builder builder, String title, String body) {
		// When expanded, the full body is shown instead of the single collapsed content line.
		builder.setStyle(new Notification.BigTextStyle().bigText(body).setBigContentTitle(title));
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setBigPictureStyle(Notification.Builder builder, Bitmap bigPicture, String title, String body) {
		builder.setStyle(new Notification.BigPictureStyle().bigPicture(bigPicture).setBigContentTitle(title).setSummaryText(body));
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void applyNotificationAppearance(Notification notification, Context context, Bundle bundle) {
		// Notification.color exists only from API 21, so the accent color is applied only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			notification.color = getAccentColor(context, bundle);
		}

		// A resolved raw resource is set as the sound through an android.resource URI built from
		// the package name and numeric id; id 0 (no rpr_sound, or no matching raw resource)
		// instead ORs in DEFAULT_SOUND and leaves other default flags as they were.
		int id = getSoundResId(context, bundle);
		if (id != 0) {
			notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + id);
		} else {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void postNotification(Notification notification, Context context, Bundle bundle, int id) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(getNotificationTag(bundle), id, notification);
	}

	private String getNotificationTag(Bundle bundle) {
		String id = bundle.getString(NOTIFICATION_ID_KEY);
		// Example: id "42" gives tag "repro-42"; messages without an id all share tag "repro" and
		// differ only by their random int id.
		return id != null ? "repro-" + id : NOTIFICATION_ID_KEY;
	}

	/**
	 * Looks up rpr_sound as a raw resource name in the app package; a missing or empty name or an
	 * unknown resource gives 0, which the caller takes as "use the default sound".
	 */
	private int getSoundResId(Context context, Bundle bundle) {
		if (bundle.containsKey("rpr_sound")) {
			String name = bundle.getString("rpr_sound");
			if (name != null && !name.isEmpty()) {
				int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
				if (id != 0) {
					return id;
				}
			}
		}
		return 0;
	}

	/**
	 * Resolution order: the rpr_icon drawable name from the message, then on API 21+ an int from
	 * manifest meta-data, then the app's own icon.
	 */
	private int getSmallIcon(Context context, Bundle bundle) {
		if (bundle.containsKey("rpr_icon")) {
			String name = bundle.getString("rpr_icon");
			if (name != null && !name.isEmpty()) {
				int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
				if (id != 0) {
					return id;
				}
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int id = getMetaDataInt(context, "io.repro.android.PushNotification.SmallIcon", 0);
			if (id != 0) {
				return id;
			}
		}

		return getDefaultIcon(context);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private int getDefaultIcon(Context context) {
		ApplicationInfo info = getAppInfo(context, 0);
		if (info != null && info.icon != 0) {
			return info.icon;
		}
		// Framework default app icon, used when the app declares no icon or its info can't be
		// read.
		return android.R.mipmap.sym_def_app_icon;
	}

	private Bitmap getLargeIcon(Context context, Bundle bundle) {
		return getDefaultLargeIcon(context);
	}

	private Bitmap getDefaultLargeIcon(Context context) {
		return null;
	}

	/**
	 * The meta-data value is treated as a color resource id; 0 means not configured and falls
	 * through to getDefaultColor, which returns 0.
	 */
	private int getAccentColor(Context context, Bundle bundle) {
		int id = getMetaDataInt(context, "io.repro.android.PushNotification.AccentColor", 0);
		if (id != 0) {
			return context.getResources().getColor(id);
		}

		return getDefaultColor(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private int getDefaultColor(Context context) {
		return 0;
	}

	/**
	 * Once rpr_title is present its value is used as is, even if getString yields null for it;
	 * only an absent key falls back to the app label.
	 */
	private String getTitle(Context context, Bundle bundle) {
		if (bundle.containsKey("rpr_title")) {
			return bundle.getString("rpr_title");
		}
		return getAppLabel(context);
	}

	/**
	 * onReceive only shows messages containing rpr_body, so on that path the empty default body is
	 * not reached.
	 */
	private String getBody(Context context, Bundle bundle) {
		if (bundle.containsKey("rpr_body")) {
			return bundle.getString("rpr_body");
		}
		return getDefaultBody(context);
	}

	private String getDefaultBody(Context context) {
		return "";
	}

	/**
	 * Empty string when the application info can't be read.
	 */
	private String getAppLabel(Context context) {
		ApplicationInfo info = getAppInfo(context, 0);
		if (info != null) {
			CharSequence label = context.getPackageManager().getApplicationLabel(info);
			return label.toString();
		}
		return "";
	}

	/**
	 * GET_META_DATA is needed so metaData is filled; missing info, a missing bundle or a missing
	 * key all give defaultValue.
	 */
	private int getMetaDataInt(Context context, String key, int defaultValue) {
		ApplicationInfo info = getAppInfo(context, PackageManager.GET_META_DATA);
		if (info != null && info.metaData != null) {
			return info.metaData.getInt(key, defaultValue);
		}
		return defaultValue;
	}

	/**
	 * Returns null instead of throwing when the package lookup fails; every caller checks for
	 * null.
	 */
	private ApplicationInfo getAppInfo(Context context, int flags) {
		ApplicationInfo info = null;
		try {
			info = context.getPackageManager().getApplicationInfo(context.getPackageName(), flags);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return info;
	}

	/**
	 * rpr_picture is expected as a JSON object with type and url, e.g. {"type":"PNG","url":"..."}
	 * returns the url because the type match ignores case; type "webp", a missing field (getString
	 * throws) or malformed JSON all end at the fallback, which is null.
	 */
	private String getPictureUrl(Context context, Bundle bundle) {
		String data = bundle.getString("rpr_picture");
		if (data == null) {
			return getFallbackPictureUrl(context);
		}

		try {
			JSONObject json = new JSONObject(data);
			String type = json.getString("type");
			// matches() needs the whole string to match, so a type such as "jpgx" is rejected.
			if (type != null && Pattern.compile("jpg|jpeg|png|gif", Pattern.CASE_INSENSITIVE).matcher(type).matches()) {
				String url = json.getString("url");
				if (url != null) {
					return url;
				}
			}
		} catch (JSONException e) {
			// ignore exception and handle it as picture parse error
		}
		return getFallbackPictureUrl(context);
	}

	private String getFallbackPictureUrl(Context context) {
		return null;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showPushNotification(final Context context, final Bundle bundle) {
		final int id = random.nextInt();

		// Tapping the notification sends this broadcast carrying the extras the push arrived with.
		Intent intent = new Intent("io.repro.android.notification.IntentHandler.START_ACTIVITY");
		intent.putExtras(bundle);
		// Using the random id as request code keeps each notification's PendingIntent distinct
		// instead of reusing one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, 0);

		// setAutoCancel removes the notification once it is tapped.
		final Notification.Builder builder = new Notification.Builder(context)
				.setContentTitle(getTitle(context, bundle))
				.setContentText(getBody(context, bundle))
				.setSmallIcon(getSmallIcon(context, bundle))
				.setLargeIcon(getLargeIcon(context, bundle))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);

		final String pictureUrl = getPictureUrl(context, bundle);
		// Styles need API 16, so below it a picture URL is ignored and the basic notification is
		// posted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && pictureUrl != null) {
			// The notification is posted later from the callback, not before this method returns;
			// any load or scaling failure posts the big-text style with the same id instead.
			loadBigPicture(context, pictureUrl, new BitmapCallback() {

				@Override
				public void onBitmap(Bitmap bitmap) {
					showBigPictureNotification(builder, context, bundle, id, bitmap);
				}

				@Override
				public void onError(Throwable e) {
					showBigTextNotification(builder, context, bundle, id);
				}
			});
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			showBigTextNotification(builder, context, bundle, id);
		} else {
			showBasicNotification(builder, context, bundle, id);
		}
	}

	/**
	 * Each ImageLoader outcome leads to one call on callback: onBitmap with the scaled image, or
	 * onError with the cause.
	 */
	private void loadBigPicture(final Context context, String url, final BitmapCallback callback) {
		ImageLoader.loadBitmap(url, null, new ImageLoader.BitmapListener() {

			@Override
			public void onBitmapLoaded(Bitmap bitmap) {
				if (bitmap == null) {
					callback.onError(new IllegalArgumentException("BigPicture Image format should be JPEG, GIF or PNG."));
				} else {
					// The target width is 450 passed through ImageUtils.toDevicePixels; the final
					// size comes from calculateBounds with FIT_TO_WIDTH_SCALE, and an invalid
					// result becomes an error.
					int deviceScaledWidth = ImageUtils.toDevicePixels(context, 450);
					ImageUtils.Size calculated = ImageUtils.calculateBounds(new ImageUtils.Size(bitmap.getWidth(), bitmap.getHeight()),
							new ImageUtils.Size(deviceScaledWidth, 1), ImageUtils.ScaleType.FIT_TO_WIDTH_SCALE);

					if (!calculated.isValid()) {
						callback.onError(new IllegalArgumentException("Calculate Bounds failed. Please check parameters."));
					} else {
						// createScaledBitmap can run out of memory on large images or reject
						// non-positive sizes; both are routed to onError, which falls back to big
						// text.
						try {
							Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, calculated.getWidth(),
									calculated.getHeight(), true);
							callback.onBitmap(scaledBitmap);
						} catch (OutOfMemoryError e) {
							callback.onError(e);
						} catch (IllegalArgumentException e) {
							callback.onError(e);
						}
					}
				}
			}

			@Override
			public void onBitmapFailed(Throwable e) {
				callback.onError(e);
			}
		});
	}

	/**
	 * A push counts as displayable whenever rpr_body is present, even if its value is empty.
	 */
	static boolean isDisplayablePush(Bundle bundle) {
		return bundle != null && bundle.containsKey("rpr_body");
	}

	/**
	 * Messages without a repro id are never treated as duplicates.
	 */
	static boolean isAlreadyReceived(Context context, Bundle bundle) {
		return bundle != null && bundle.containsKey(NOTIFICATION_ID_KEY) &&
				ReceivedIdStore.containsId(context, bundle.getString(NOTIFICATION_ID_KEY));
	}

	static void markAsReceived(Context context, Bundle bundle) {
		if (bundle != null && bundle.containsKey(NOTIFICATION_ID_KEY)) {
			ReceivedIdStore.addReceivedId(context, bundle.getString(NOTIFICATION_ID_KEY));
		}
	}

	/**
	 * Returns whether application should handle incoming push notification.
	 * @deprecated Use Repro.applicationShouldHandlePushNotification(Context, Bundle) instead.
	 */
	@Deprecated
	public static boolean canHandlePushNotification(Context context, Intent intent) {
		Logger.warn("io.repro.android.GCMReceiver.canHandlePushNotification(Context, Intent) will be deprecated. Use Repro.applicationShouldHandlePushNotification(Context, Bundle) instead.");
		if (context == null || intent == null) {
			return false;
		}
		Bundle bundle = intent.getExtras();
		return bundle != null && bundle.containsKey("rpr_body");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context == null || intent == null) {
			return;
		}

		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			Logger.info("Ignore push notification: bundle is null");
		} else if (!isDisplayablePush(bundle)) {
			Logger.info("Ignore push notification: " + bundle.toString());
		} else if (isAlreadyReceived(context, bundle)) {
			Logger.info("Ignore push notification: already received: " + bundle.toString());
		} else {
			Logger.info("Mark push notification as received: " + bundle.toString());
			// The id is recorded before display, so a repeat with the same id is dropped even if
			// this display does not finish.
			markAsReceived(context, bundle);
			showPushNotification(context, bundle);
		}
	}

	/**
	 * The lint suppression covers the synchronous commit() in saveReceivedIds.
	 */
	@SuppressLint("ApplySharedPref")
	static class ReceivedIdStore {

		private final static String PREFS_FILE = "io.repro.android.notification";
		private final static String PREFS_KEY= "io.repro.android.notification.RECEIVED_NOTIFICATION_ID";
		/**
		 * Cap on remembered ids; only the newest are kept.
		 */
		private final static int MAX_RECEIVED_ID = 100;

		static synchronized boolean containsId(Context context, String id) {
			if (id == null) {
				return false;
			}

			List<String> ids = loadReceivedIds(context);
			return ids.contains(id);
		}

		static synchronized void addReceivedId(Context context, String id) {
			if (id == null) {
				return;
			}

			List<String> ids = loadReceivedIds(context);
			if (ids.contains(id)) {
				return;
			}
			// Ids are stored comma-joined, so an id containing a comma would split into several on
			// reload; such ids are not stored and are never deduplicated.
			if (id.contains(",")) {
				Logger.warn("Push notification ID contains unexpected char: ignore '" + id + "'");
				return;
			}

			// Newest first: with 100 stored ids, adding one makes 101 and the loop removes the
			// oldest from the end.
			ids.add(0, id);
			while (MAX_RECEIVED_ID < ids.size()) {
				ids.remove(ids.size() - 1);
			}

			saveReceivedIds(context, ids);
		}

		private static synchronized List<String> loadReceivedIds(Context context) {
			List<String> ids = new ArrayList<>();
			try {
				if (context != null) {
					SharedPreferences prefs = context.getSharedPreferences(
							PREFS_FILE, Context.MODE_PRIVATE);
					String value = prefs.getString(PREFS_KEY, "");
					// "".split(",") would yield one empty entry, so an empty value is read as no
					// ids.
					if (!value.isEmpty()) {
						ids.addAll(Arrays.asList(value.split(",")));
					}
				}
			} catch (Exception e) {}
			// Any failure while reading preferences leaves the list empty rather than throwing.
			return ids;
		}

		private static synchronized void saveReceivedIds(Context context, List<String> ids) {
			try {
				if (context != null && ids != null) {
					SharedPreferences prefs = context.getSharedPreferences(
							PREFS_FILE, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					StringBuilder builder = new StringBuilder();
					for (String id : ids) {
						if (builder.length() != 0) {
							builder.append(",");
						}
						builder.append(id);
					}
					editor.putString(PREFS_KEY, builder.toString());
					// commit() writes synchronously; any exception is swallowed, so after a failed
					// save the new id is simply not remembered.
					editor.commit();
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Result of loadBigPicture, delivered once to one of these two methods.
	 */
	private interface BitmapCallback {

		void onBitmap(Bitmap bitmap);
		void onError(Throwable e);
	}
}
