/*
 * Drives MainActivity through the inherited harness. Each test starts the activity, then either
 * invokes a page bridge method or sends a local broadcast, and lets the main looper run. It then
 * checks the outcome in stored permanent data, the activity's finishing state, started intents,
 * scheduled alarms or posted notifications. Every test shares the harness's activity and web view,
 * so each calls start() first.
 */
package cn.soltaro.xiaotaoqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.dortalin.android_web.tools.FileTool;
import com.dortalin.android_web.vo.RemindVo;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** Jobs that end in a broadcast some part of the program must receive. */
public class HandOffTest extends AppTestBase {

    @Test
    public void setPageToAppOutMakesBackLeaveOnThatPageOnly() throws Exception {
        start();
        // Stores home.html under the android_back key; the two back presses below are judged
        // against this page.
        call("setPageToAppOut", "{\"pageName\":\"home.html\"}");
        assertEquals("home.html", FileTool.getPermanentData(activity, "android_back"));

        // With history available and a current page other than home.html, back goes through the
        // web view's history and the activity stays open.
        web().setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Once the stored page is loaded, back finishes the activity even though the web view
        // still reports it can go back; the go-back count stays at one.
        inner().loadUrl("file:///android_asset/web/home.html");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web().getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void isLoginAnswersFromTheStoredState() throws Exception {
        start();
        // No isLogin value has been saved yet, so the first answer is NO.
        call("isLogin", "{\"success\":\"1\"}");
        assertEquals("NO", answer("isLogin").getString("result"));
        // Value 2 is the stored state answered as YES; answerAfter with 1 looks past the first
        // isLogin answer.
        FileTool.savePermanentData(activity, "isLogin", "2");
        call("isLogin", "{\"success\":\"1\"}");
        assertEquals("YES", answerAfter("isLogin", 1).getString("result"));
    }

    @Test
    public void gpsOpenAndCloseShowLocationSettings() throws Exception {
        start();
        call("gpsOpen", "{}");
        // Both calls lead to the same system location settings screen, so each checks the next
        // started activity's action.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        call("gpsClose", "{}");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void loginSuccessSetsThe50sAlarmThatReachesTheHeartbeat() throws Exception {
        start();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("login_succ"));
        // Runs the queued looper work so the login_succ receiver has run before the alarm is read.
        pump(0);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The heartbeat alarm repeats every 50000 ms.
        assertEquals(50000, alarm.getIntervalMs());

        // a logged-in session whose token has run out: the heartbeat asks for a new login
        FileTool.savePermanentData(activity, "isLogin", "2");
        FileTool.savePermanentData(activity, "randomTimeOut", "1");
        // Fires the alarm's PendingIntent directly; with randomTimeOut at 1 the heartbeat moves
        // isLogin from 2 to 1.
        alarm.operation.send();
        pump(0);
        assertEquals("1", FileTool.getPermanentData(activity, "isLogin"));
    }

    @Test
    public void newMessagesBecomeNotifications() throws Exception {
        start();
        RemindVo remind = new RemindVo();
        remind.setRemindCode("c1");
        remind.setRemindTitle("作业已批改");
        Intent intent = new Intent("notice_msg");
        // The extra is a RemindVo array; only the first posted notification is read, and its title
        // must be the remind title.
        intent.putExtra("notice_msg", new RemindVo[]{remind});
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        pump(0);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("作业已批改", notification.extras.getString(Notification.EXTRA_TITLE));
    }
}
