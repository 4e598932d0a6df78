/*
 * Records a timestamp in the private "date" preferences and compares stored or given times with
 * the current clock. setDate saves the current time as a "yyyy-MM-dd HH:mm:ss" string.
 * getBeforeDate and getPaused_at parse it back and fall back to now when it is absent or
 * unparsable. checkCallBackTimeDate reports whether more than 30 minutes have passed or the day of
 * month has changed since that time.
 */
package jp.dorravel.loc.torsania.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel;

public class TimeChecker {
	private Context mContext;
	private static final String Tag_Name = "TimeChecker ";
	public static final String DataFormat = "yyyy-MM-dd HH:mm:ss";

	public static final String KEY_PREF_INAPP_BEFORE_DATE = "__timecheck__.beforedate";

	private static final String PREFERENCE_NAME = "date";
	/**
	 * Second precision only, so milliseconds are lost on the way through preferences.
	 */
	SimpleDateFormat mDateFormat = new SimpleDateFormat(DataFormat, Locale.JAPAN);
	/**
	 * 30 minutes in milliseconds, 1,800,000, used by checkTime.
	 */
	private static long delay = 1000 * 60 * 30; // 30分

	public TimeChecker(Context context) {
		mContext = context;

	}

	public void setDate() {
		Date date = new Date();
		String strDate = mDateFormat.format(date);
		SharedPreferences pref = pref(mContext);
		AppLog.logd(AppLogChannel.DEBUG, Tag_Name + "set date    : " + date.toString());
		pref.edit().putString(KEY_PREF_INAPP_BEFORE_DATE, strDate).apply();
	}

	public Date getBeforeDate() {
		SharedPreferences pref = pref(mContext);
		// With nothing stored, the default is the current time, so checks against the result see
		// no elapsed time.
		String strdate = pref.getString(KEY_PREF_INAPP_BEFORE_DATE, mDateFormat.format(new Date()));
		Date beforeDate;
		try {
			beforeDate = mDateFormat.parse(strdate);
		} catch (Exception e) {
			AppLog.logd(AppLogChannel.DEBUG, Tag_Name + "Format変換失敗");
			beforeDate = new Date();
		}
		return beforeDate;

	}

	/**
	 * Reads the same key as getBeforeDate and returns the same value.
	 */
	public Date getPaused_at() {
		SharedPreferences pref = pref(mContext);
		String strdate = pref.getString(KEY_PREF_INAPP_BEFORE_DATE, mDateFormat.format(new Date()));
		Date pausedDate;
		try {
			pausedDate = mDateFormat.parse(strdate);
		} catch (Exception e) {
			AppLog.logd(AppLogChannel.DEBUG, Tag_Name + "Format変換失敗");
			pausedDate = new Date();
		}

		return pausedDate;
	}

	public Date getResumed_at() {
		return new Date();
	}

	/**
	 * コールバック時の時間をチェック.
	 *
	 * @return 日付と時間 trueの場合は確認が必要
	 */
	public boolean checkCallBackTimeDate(Date beforeDate) {
		if (beforeDate == null) {
			beforeDate = new Date();
		}
		// The non-short-circuit | evaluates both checks, so checkDay always runs and logs when the
		// day has changed.
		return this.checkTime(beforeDate) | this.checkDay(beforeDate);
	}


	/**
	 * 時間をチェック
	 *
	 * @return true時間が30分以上経っている
	 */

	public boolean checkTime(Date beforeDate) {
		boolean checkTime = false;

		if (beforeDate == null) {
			beforeDate = new Date();
		}
		Calendar traceCal = this.DateToCalendar(beforeDate);
		Calendar nowCal = this.DateToCalendar(new Date());

		// Strictly more than 30 minutes must pass: a stored 10:00:00 becomes true only after
		// 10:30:00.
		if (traceCal.getTimeInMillis() + delay < nowCal.getTimeInMillis()) {
			checkTime = true;
		}

		return checkTime;
	}

	public int getDistanceTime(Date beforeData) {
		Calendar before = this.DateToCalendar(beforeData);
		Calendar now = this.DateToCalendar(new Date());


		// Whole seconds and then whole minutes, both truncated: 150 s gives 2, and a date in the
		// future gives a negative count.
		int elapsedSeconds = (int) ((now.getTimeInMillis() - before.getTimeInMillis()) / 1000);
		return (elapsedSeconds / 60);

	}

	/**
	 * 日付が変わっているか
	 *
	 * @return true日付が変わった
	 */
	public boolean checkDay(Date beforeDate) {
		boolean changeDate = false;

		if (beforeDate == null) {
			beforeDate = new Date();
		}

		Calendar traceCal = this.DateToCalendar(beforeDate);
		Calendar nowCal = this.DateToCalendar(new Date());

		// Only the day of month is compared, so 5 March against 5 April counts as the same day,
		// while 23:59 to 00:01 counts as a change.
		if (nowCal.get(Calendar.DAY_OF_MONTH) != traceCal.get(Calendar.DAY_OF_MONTH)) {
			AppLog.logd(AppLogChannel.DEBUG, Tag_Name + ": 日付が変わった");
			changeDate = true;
		}

		return changeDate;
	}

	public static Calendar DateToCalendar(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		return cal;
	}

	public static SharedPreferences pref(Context context) {
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}
}
