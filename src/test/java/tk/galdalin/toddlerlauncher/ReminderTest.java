/*
 * Covers the break reminder and the daily plan. SetAlertActivity edits alert_switch,
 * alert_interval and alert_message and starts or stops ListenerService with START_LEST or
 * STOP_LEST. The tests also cover ListenerService's two timers and AlertActivity, which shows the
 * saved message. Service tests feed intents through a ServiceController, then read the private
 * lestTimer and planTimer fields by reflection to see whether a timer was made and whether it was
 * cancelled. Started services and activities are taken in order from the shared ShadowApplication.
 */
package tk.galdalin.toddlerlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    private static SetAlertActivity openSetAlert() {
        return Robolectric.buildActivity(SetAlertActivity.class).setup().get();
    }

    /**
     * Returns the resource id the ImageView's drawable was made from, which tells the on and off
     * switch images apart.
     */
    private static int imageOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void setAlertOpensWithTheSavedValuesAndSwitchingOffStopsTheReminder() {
        // 45 minutes is 45 * 60 * 1000 = 2,700,000 ms, shown as "45 分钟".
        TestApps.prefs().edit().putBoolean("alert_switch", true).putLong("alert_interval", 45 * 60 * 1000L)
                .putString("alert_message", "喝口水").commit();
        SetAlertActivity activity = openSetAlert();
        assertEquals(WindowManager.LayoutParams.TYPE_BASE_APPLICATION, activity.getWindow().getAttributes().type);
        assertEquals(R.drawable.on, imageOf(activity.findViewById(R.id.alert_switch)));
        assertEquals("45 分钟", ((TextView) activity.findViewById(R.id.alert_interval_text)).getText().toString());
        assertEquals("喝口水", ((EditText) activity.findViewById(R.id.alert_message)).getText().toString());
        assertTrue(activity.findViewById(R.id.alert_interval).isClickable());

        // Switching off hides the message and makes interval and OK unclickable. It also sends
        // STOP_LEST and saves false at once, without OK being pressed.
        activity.findViewById(R.id.alert_switch).performClick();
        assertEquals(R.drawable.off, imageOf(activity.findViewById(R.id.alert_switch)));
        assertEquals(View.GONE, activity.findViewById(R.id.alert_message).getVisibility());
        assertFalse(activity.findViewById(R.id.alert_interval).isClickable());
        assertFalse(activity.findViewById(R.id.alert_ok).isClickable());
        assertEquals("tk.galdalin.STOP_LEST", app.getNextStartedService().getAction());
        assertFalse(TestApps.prefs().getBoolean("alert_switch", true));
    }

    @Test
    public void okNeedsAnIntervalAndAMessageThenStartsTheReminder() {
        SetAlertActivity activity = openSetAlert();
        activity.findViewById(R.id.alert_switch).performClick();
        activity.findViewById(R.id.alert_ok).performClick();
        // OK refuses while the interval or the message is missing, and keeps the screen open.
        assertEquals("请先设置时间间隔/提示信息 ", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.alert_interval).performClick();
        // Picking 30 minutes saves 1,800,000 ms straight away and relabels the interval as "30分钟",
        // without the space that the label built from saved values has.
        shadowOf(TestApps.dialog()).getView().findViewById(R.id.button30).performClick();
        assertEquals(30 * 60 * 1000L, TestApps.prefs().getLong("alert_interval", 0));
        assertEquals("30分钟", ((TextView) activity.findViewById(R.id.alert_interval_text)).getText().toString());
        activity.findViewById(R.id.alert_ok).performClick();
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.alert_message)).setText("休息一下");
        // With both set, OK saves the message, switches the reminder on, starts the service with
        // the interval in lesttime and closes.
        activity.findViewById(R.id.alert_ok).performClick();
        assertEquals("休息一下", TestApps.prefs().getString("alert_message", null));
        assertTrue(TestApps.prefs().getBoolean("alert_switch", false));
        Intent start = app.getNextStartedService();
        assertEquals("tk.galdalin.START_LEST", start.getAction());
        assertEquals(30 * 60 * 1000L, start.getLongExtra("lesttime", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelAndBackCloseSetAlert() {
        SetAlertActivity cancelled = openSetAlert();
        cancelled.findViewById(R.id.alert_cancel).performClick();
        assertTrue(cancelled.isFinishing());
        SetAlertActivity back = openSetAlert();
        back.findViewById(R.id.notice_back).performClick();
        assertTrue(back.isFinishing());
    }

    /**
     * Returns null when the service never created that timer.
     */
    private static Timer timer(ListenerService service, String name) throws Exception {
        Field field = ListenerService.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Timer) field.get(service);
    }

    /**
     * java.util.Timer throws IllegalStateException when scheduling on a cancelled timer. On a live
     * one, the probe schedules a 60 s task and then cancels the whole timer, so probing also ends
     * it.
     */
    private static boolean cancelled(Timer timer) {
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 60000);
            timer.cancel();
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    /**
     * Builds an explicit intent to ListenerService with the action tk.galdalin.<name> and one long
     * extra.
     */
    private static Intent action(String action, String extra, long value) {
        return new Intent(RuntimeEnvironment.getApplication(), ListenerService.class)
                .setAction("tk.galdalin." + action).putExtra(extra, value);
    }

    @Test
    public void lestTimerRemindsEveryIntervalOfFiveMinutesOrMore() throws Exception {
        ServiceController<ListenerService> controller = Robolectric.buildService(ListenerService.class).create();
        ListenerService service = controller.get();
        // startCommand gets a rising start id for each command. 4 minutes (240,000 ms) makes no
        // timer while 5 minutes (300,000 ms) does, so intervals under 5 minutes are ignored.
        controller.withIntent(action("START_LEST", "lesttime", 4 * 60 * 1000L)).startCommand(0, 1);
        assertNull(timer(service, "lestTimer"));

        controller.withIntent(action("START_LEST", "lesttime", 5 * 60 * 1000L)).startCommand(0, 2);
        Timer lest = timer(service, "lestTimer");
        assertFalse(cancelled(lest));
        // The task is run directly instead of waiting for the timer; it must start AlertActivity.
        service.new LestTimerTask().run();
        assertEquals(AlertActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

        controller.withIntent(action("STOP_LEST", "lesttime", 0)).startCommand(0, 3);
        assertTrue(cancelled(lest));
    }

    @Test
    public void planTimerEndsTheDayAndBringsTheHomeScreenForward() throws Exception {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // Adds a running task whose top activity is another app, so that app is in front when the
        // plan timer fires.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName("com.example.bear", "com.example.bear.Main");
        shadowOf(am).setTasks(Collections.singletonList(top));
        ServiceController<ListenerService> controller = Robolectric.buildService(ListenerService.class).create();
        TestApps.prefs().edit().putBoolean("is_plan_outtime", true).commit();

        // A plan of 0 ms clears the is_plan_outtime flag set above and creates no timer.
        controller.withIntent(action("START_PLAN", "time", 0)).startCommand(0, 1);
        assertFalse(TestApps.prefs().getBoolean("is_plan_outtime", true));
        assertNull(timer(controller.get(), "planTimer"));

        controller.withIntent(action("START_PLAN", "time", 60000)).startCommand(0, 2);
        controller.withIntent(action("STOP_PLAN", "time", 0)).startCommand(0, 3);
        assertTrue(cancelled(timer(controller.get(), "planTimer")));

        // A 50 ms plan fires almost at once. It sets is_plan_outtime and starts MainActivity with
        // is_force_stop, which HomeScreenTest shows leads to the over-limit toast.
        controller.withIntent(action("START_PLAN", "time", 50)).startCommand(0, 4);
        TestApps.until("plan timer did not fire", () -> TestApps.prefs().getBoolean("is_plan_outtime", false));
        Intent forward = app.getNextStartedActivity();
        assertNotNull(forward);
        assertEquals(MainActivity.class.getName(), forward.getComponent().getClassName());
        assertTrue(forward.getBooleanExtra("is_force_stop", false));
    }

    @Test
    public void alertShowsTheSavedMessageAndOkClosesIt() {
        AlertActivity alert = Robolectric.buildActivity(AlertActivity.class).setup().get();
        // With no saved message, the default text is shown. A new activity built after saving a
        // message shows it, and its OK button closes it.
        assertEquals("玩了很久了，注意休息！", ((TextView) alert.findViewById(R.id.alertmessage)).getText().toString());
        TestApps.prefs().edit().putString("alert_message", "该睡觉了").commit();
        alert = Robolectric.buildActivity(AlertActivity.class).setup().get();
        assertEquals(WindowManager.LayoutParams.TYPE_BASE_APPLICATION, alert.getWindow().getAttributes().type);
        assertEquals("该睡觉了", ((TextView) alert.findViewById(R.id.alertmessage)).getText().toString());
        alert.findViewById(R.id.alertok).performClick();
        assertTrue(alert.isFinishing());
    }
}
