/*
 * Schedules local notifications with AlarmManager and keeps a record of pending ones in a private
 * SharedPreferences file so they can be listed later. post takes an id from a process-wide
 * counter, arms a one-shot broadcast alarm that carries a prebuilt Notification, and records the
 * id, time and text. When the alarm fires, AlarmReceiver deletes the record and shows the
 * notification; cancel disarms the alarm and deletes the record. The record holds ids as a list
 * such as "12:13:" plus per-id time and text keys, which queryScheduledNotifications reads back.
 */
package com.g5e;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.StringTokenizer;
import java.util.Vector;

public class KDNativeNotification {

	/**
	 * Record keys are "list", and "time" or "text" followed by the id; id 7 is stored under
	 * "time7" and "text7".
	 */
	protected static final String DATABASE_KEY = "notifications";
	protected static final String DATABASE_TOKEN_SEPARATOR = ":";
	protected static final String DATABASE_TOKEN_LIST = "list";
	protected static final String DATABASE_TOKEN_TIME = "time";
	protected static final String DATABASE_TOKEN_TEXT = "text";
	/**
	 * Appended to the package name to form the broadcast action.
	 */
	protected static final String ACTION_ID = ".KD_NOTIFICATION";

	/**
	 * The seed stays below 864000000, well inside int range, leaving room for increments.
	 */
	protected static int m_GlobalID = (int)(System.currentTimeMillis() % 864000000); // milliseconds within a 10-day period
	protected Activity m_Context;
	protected long m_Time;
	protected String m_Text;
	protected int m_ID;
	
	public static class AlarmReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context _context, Intent _intent) {
			NotificationManager nm = (NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);
			try {
				// The id defaults to 0 when the extra is missing. The record is deleted before
				// notify, so it is gone even if notify throws.
				int id = _intent.getIntExtra("id", 0);
				deleteDatabaseRecord(_context, id);
				nm.notify(id, (Notification)_intent.getParcelableExtra("notification"));
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	}

	public static Object[] queryScheduledNotifications(Activity _context) {
		Vector<KDNativeNotification> v = new Vector<KDNativeNotification>();

		// parse list of scheduled notifications from app's database
		SharedPreferences prefs = _context.getSharedPreferences(DATABASE_KEY, Activity.MODE_PRIVATE);
		// Each token parses with Integer.valueOf, and a malformed token throws
		// NumberFormatException out of this method. A missing time or text keeps the fresh
		// object's default of now or the empty string.
		StringTokenizer tokenizer = new StringTokenizer(prefs.getString(DATABASE_TOKEN_LIST, ""), DATABASE_TOKEN_SEPARATOR);
		while(tokenizer.hasMoreTokens()) {
			String id = tokenizer.nextToken();
			// The constructor ignores the handle, so 0 is harmless here.
			KDNativeNotification n = new KDNativeNotification(_context, 0);
			n.m_ID = Integer.valueOf(id);
			n.m_Time = prefs.getLong(DATABASE_TOKEN_TIME + id, n.m_Time);
			n.m_Text = prefs.getString(DATABASE_TOKEN_TEXT + id, n.m_Text);
			v.add(n);
		}
		return v.toArray();
	}	

	public KDNativeNotification(Activity _context, int _nativeHandle) {
		m_Context = _context;
		m_Time = System.currentTimeMillis();
		m_Text = new String();
		m_ID = -1; // not posted yet
	}

	public void destroy() {
	}

	public long getTime() {
		return m_Time;
	}

	public void setTime(long _time) {
		m_Time = _time;
	}

	public String getText() {
		return m_Text;
	}

	public void setText(String _text) {
		m_Text = _text;
	}

	public void post() {
		// Each call takes a new id. m_Time is an absolute wall-clock time in milliseconds, and
		// RTC_WAKEUP wakes the device for it.
		m_ID = m_GlobalID++;
		AlarmManager am = (AlarmManager)m_Context.getSystemService(Activity.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, m_Time, composeIntent());
		insertDatabaseRecord();
	}

	public void cancel() {
		// Only posted notifications are cancelled. composeIntent rebuilds an intent with the same
		// action, data Uri and request code, so AlarmManager.cancel matches the armed alarm even
		// though the extras are new objects.
		if(m_ID >= 0) {
			AlarmManager am = (AlarmManager)m_Context.getSystemService(Activity.ALARM_SERVICE);
			am.cancel(composeIntent());
			deleteDatabaseRecord(m_Context, m_ID);
		}
	}

	PendingIntent composeIntent() {
		Notification notification = new Notification();
		notification.defaults = Notification.DEFAULT_ALL;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.icon = m_Context.getApplicationInfo().icon;
		// Tapping the notification relaunches the activity with its current intent. The request
		// code is m_ID, and FLAG_CANCEL_CURRENT replaces any earlier pending intent for that id.
		notification.contentIntent = PendingIntent.getActivity(m_Context, m_ID, m_Context.getIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
		notification.when = m_Time;
		notification.tickerText = m_Text;
		notification.setLatestEventInfo(m_Context, m_Context.getTitle(), m_Text, notification.contentIntent);

		Intent intent = new Intent(m_Context.getPackageName() + ACTION_ID);
		// The data Uri "notify:<id>", for example notify:5, makes intents for different ids
		// distinct, because intent matching ignores extras.
		intent.setData(Uri.fromParts("notify", String.valueOf(m_ID), null));
		intent.putExtra("id", m_ID);
		intent.putExtra("notification", notification);
		return PendingIntent.getBroadcast(m_Context, m_ID, intent, PendingIntent.FLAG_ONE_SHOT);
	}

	void insertDatabaseRecord() {
		// adds notification to app's database and saves it
		SharedPreferences prefs = m_Context.getSharedPreferences(DATABASE_KEY, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		String list = prefs.getString(DATABASE_TOKEN_LIST, "");
		// Appends "id:" to the list, so "" becomes "5:" and then "5:6:".
		editor.putString(DATABASE_TOKEN_LIST, list + m_ID + DATABASE_TOKEN_SEPARATOR);
		editor.putLong(DATABASE_TOKEN_TIME + m_ID, m_Time);
		editor.putString(DATABASE_TOKEN_TEXT + m_ID, m_Text);
		editor.commit();
	}

	static void deleteDatabaseRecord(Context _context, int _id) {
		// removes notification from app's database and saves it
		SharedPreferences prefs = _context.getSharedPreferences(DATABASE_KEY, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// ids are matched whole: the list is searched with a separator in front of each id
		String idExt = DATABASE_TOKEN_SEPARATOR + Integer.toString(_id) + DATABASE_TOKEN_SEPARATOR;
		// The leading separator lets the first id match too. For list "5:15:6:" and id 5,
		// ":5:15:6:" becomes ":15:6:", and the 5 inside 15 is untouched. substring(1) then stores
		// "15:6:". Keeping pos + 1 preserves the separator in front, and the loop removes repeated
		// entries.
		String list = DATABASE_TOKEN_SEPARATOR + prefs.getString(DATABASE_TOKEN_LIST, "");
		int pos;
		while((pos = list.indexOf(idExt)) >= 0)
			list = list.substring(0, pos + 1) + list.substring(pos + idExt.length());
		editor.putString(DATABASE_TOKEN_LIST, list.substring(1));
		editor.remove(DATABASE_TOKEN_TIME + _id);
		editor.remove(DATABASE_TOKEN_TEXT + _id);
		editor.commit();
	}
}
