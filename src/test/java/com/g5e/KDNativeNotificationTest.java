/*
 * Checks local notifications that native schedules through the context. Posting stores each
 * notification and sets an alarm for it, and cancel removes both. When the alarm fires, the
 * receiver shows the notification and drops it from the stored list. The post helper builds each
 * one with kdCreateNotification and sets its time and text before posting.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class KDNativeNotificationTest extends KDNativeHost {
    /**
     * Needs startGame first, since it uses the context field that KDNativeHost fills.
     */
    private KDNativeNotification post(long time, String text) {
        KDNativeNotification n = context.kdCreateNotification(0);
        n.setTime(time);
        n.setText(text);
        n.post();
        return n;
    }

    @Test
    public void postedNotificationsAreStoredAndShownWhenTheirAlarmFires() throws Exception {
        startGame();
        long now = System.currentTimeMillis();
        KDNativeNotification first = post(now + 60000, "Energy is full");
        post(now + 120000, "Come back");

        // Stored notifications come back in posting order, each with the time and text it was
        // posted with.
        Object[] scheduled = context.kdQueryScheduledNotifications();
        assertEquals(2, scheduled.length);
        assertEquals("Come back", ((KDNativeNotification)scheduled[1]).getText());
        assertEquals(now + 120000, ((KDNativeNotification)scheduled[1]).getTime());

        ShadowAlarmManager alarms = shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, alarms.getScheduledAlarms().size());
        // Cancelling a posted notification removes both its alarm and its stored entry.
        first.cancel();
        assertEquals(1, alarms.getScheduledAlarms().size());
        scheduled = context.kdQueryScheduledNotifications();
        assertEquals(1, scheduled.length);
        // The remaining notification is later shown under this m_ID.
        int id = ((KDNativeNotification)scheduled[0]).m_ID;

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(now + 120000, alarm.getTriggerAtMs());
        // Android hands the alarm's broadcast to the receiver that the manifest declares for it;
        // Robolectric's own delivery ignores the filter's data scheme, so the host's part is done here.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        List<ResolveInfo> receivers = activity.getPackageManager().queryBroadcastReceivers(fired, 0);
        assertEquals(KDNativeNotification.AlarmReceiver.class.getName(), receivers.get(0).activityInfo.name);
        // After the receiver runs, the notification is shown with its text as ticker and is no
        // longer stored.
        new KDNativeNotification.AlarmReceiver().onReceive(activity.getApplicationContext(), fired);

        NotificationManager nm = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(id);
        assertEquals("Come back", shown.tickerText.toString());
        assertEquals(0, context.kdQueryScheduledNotifications().length);
    }

    @Test
    public void cancelOfAnUnpostedNotificationDoesNothing() {
        startGame();
        post(System.currentTimeMillis() + 1000, "Posted");
        // A notification that was never posted has no alarm or entry, so cancelling it leaves the
        // posted one in place.
        KDNativeNotification unposted = context.kdCreateNotification(0);
        unposted.cancel();
        assertEquals(1, context.kdQueryScheduledNotifications().length);
    }
}
