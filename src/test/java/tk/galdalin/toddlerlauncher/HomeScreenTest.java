/*
 * Covers MainActivity under Robolectric: which launcher apps the grid shows, launching one or
 * refusing once the plan time is over, the long-press delete mode, and the password, recovery and
 * exit dialogs. start() opens the activity with a MAIN/LAUNCHER intent and hands back its
 * controller for later lifecycle steps. Dialogs are answered through TestApps.answer, and the
 * tests expect 12345678 to be accepted while no password is stored.
 */
package tk.galdalin.toddlerlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        TestApps.idle();
        return home;
    }

    /**
     * Joins the labels of the laid-out cells with spaces; an empty grid gives an empty string.
     */
    private static String labels(MainActivity home) {
        GridView grid = home.findViewById(R.id.apps_list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            out.append(((TextView) grid.getChildAt(i).findViewById(R.id.item_app_name)).getText()).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void gridShowsWhitelistedLauncherAppsAndRefreshesOnResume() {
        TestApps.install("com.example.bear");
        TestApps.install("com.example.cat");
        TestApps.install("com.example.dog");
        TestApps.prefs().edit().putInt("com.example.bear", 1).putInt("com.example.cat", 0)
                .putInt("com.example.fish", 1).commit();
        ActivityController<MainActivity> home = start();
        assertEquals("bear", labels(home.get()));

        home.pause().stop();
        TestApps.prefs().edit().putInt("com.example.dog", 1).commit();
        home.restart().start().resume();
        TestApps.idle();
        assertEquals("bear dog", labels(home.get()));
    }

    @Test
    public void tapLaunchesTheAppUnlessThePlanTimeIsOver() {
        TestApps.install("com.example.bear");
        TestApps.prefs().edit().putInt("com.example.bear", 1).commit();
        MainActivity home = start().get();
        GridView grid = home.findViewById(R.id.apps_list);
        // A tap launches the app's launcher component. Once is_plan_outtime is true, a tap starts
        // nothing and only shows the over-limit toast.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(new ComponentName("com.example.bear", "com.example.bear.Main"),
                shadowOf(home).getNextStartedActivity().getComponent());

        TestApps.prefs().edit().putBoolean("is_plan_outtime", true).commit();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // getNextStartedActivity consumed the first launch, so null here means the second tap
        // started nothing.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("已经超过预设的使用时长不能再使用！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressShowsShakingBadgesAndABadgeRemovesItsApp() {
        TestApps.install("com.example.bear");
        TestApps.install("com.example.cat");
        TestApps.prefs().edit().putInt("com.example.bear", 1).putInt("com.example.cat", 1).commit();
        MainActivity home = start().get();
        GridView grid = home.findViewById(R.id.apps_list);
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.item_app_delete).getVisibility());
        // The long-press listener is called directly. Afterwards every cell, not only the pressed
        // one, shows its badge and has an icon animation.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        TestApps.idle();
        for (int i = 0; i < 2; i++) {
            assertEquals(View.VISIBLE, grid.getChildAt(i).findViewById(R.id.item_app_delete).getVisibility());
            assertNotNull(grid.getChildAt(i).findViewById(R.id.item_app_image).getAnimation());
        }
        grid.getChildAt(1).findViewById(R.id.item_app_delete).performClick();
        TestApps.idle();
        // Removing an app stores cat as 0 rather than deleting its key, which the -1 default would
        // reveal.
        assertEquals(0, TestApps.prefs().getInt("com.example.cat", -1));
        assertEquals("bear", labels(home));
    }

    @Test
    public void exitAsksThePasswordThenStopsBothTimers() {
        MainActivity home = start().get();
        home.findViewById(R.id.apps_exit).performClick();
        TestApps.answer("0000", AlertDialog.BUTTON_POSITIVE);
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());

        // A full back press does not finish the home screen; only the correct password does. It
        // stops the break timer before the plan timer.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestApps.idle();
        assertFalse(home.isFinishing());
        TestApps.answer("12345678", AlertDialog.BUTTON_POSITIVE);
        ShadowApplication app = shadowOf(home.getApplication());
        assertEquals("tk.galdalin.STOP_LEST", app.getNextStartedService().getAction());
        assertEquals("tk.galdalin.STOP_PLAN", app.getNextStartedService().getAction());
        assertTrue(home.isFinishing());
    }

    @Test
    public void settingsOpenOnlyWithThePassword() {
        MainActivity home = start().get();
        home.findViewById(R.id.apps_setting).performClick();
        TestApps.answer("1234", AlertDialog.BUTTON_POSITIVE);
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        home.findViewById(R.id.apps_setting).performClick();
        // Surrounding spaces are accepted, so the entry is trimmed before it is compared.
        TestApps.answer(" 12345678 ", AlertDialog.BUTTON_POSITIVE);
        assertEquals(SettingActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forgotPasswordChecksTheAnswerAndSavesANewPassword() {
        // Recovery is reached first from the exit dialog's neutral button and later from the
        // MENU_GET_PASS menu item; it shows the saved question as the dialog message.
        TestApps.prefs().edit().putString("pass_question", "小狗叫什么？").putString("pass_answer", "旺财").commit();
        MainActivity home = start().get();
        ShadowActivity shadow = shadowOf(home);
        home.findViewById(R.id.apps_exit).performClick();
        TestApps.dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestApps.idle();
        assertEquals("小狗叫什么？", shadowOf(TestApps.dialog()).getMessage().toString());
        // A blank answer counts as empty, and a wrong one is refused. After the right one, an
        // empty new password is refused without storing anything, since the default still comes
        // back.
        TestApps.answer(" ", AlertDialog.BUTTON_POSITIVE);
        assertEquals("请输入密保答案！", ShadowToast.getTextOfLatestToast());

        shadow.clickMenuItem(MainActivity.MENU_GET_PASS);
        TestApps.answer("小猫", AlertDialog.BUTTON_POSITIVE);
        assertEquals("密保答案不正确！", ShadowToast.getTextOfLatestToast());

        shadow.clickMenuItem(MainActivity.MENU_GET_PASS);
        TestApps.answer("旺财", AlertDialog.BUTTON_POSITIVE);
        TestApps.answer("", AlertDialog.BUTTON_POSITIVE);
        assertEquals("不能为空！", ShadowToast.getTextOfLatestToast());
        assertEquals("12345678", TestApps.prefs().getString("password", "12345678"));

        shadow.clickMenuItem(MainActivity.MENU_GET_PASS);
        TestApps.answer("旺财", AlertDialog.BUTTON_POSITIVE);
        // The new password is stored trimmed and opens the settings straight away.
        TestApps.answer(" 4321 ", AlertDialog.BUTTON_POSITIVE);
        assertEquals("4321", TestApps.prefs().getString("password", null));
        home.findViewById(R.id.apps_setting).performClick();
        TestApps.answer("4321", AlertDialog.BUTTON_POSITIVE);
        assertEquals(SettingActivity.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forceStopIntentShowsTheOverLimitToast() {
        // newIntent delivers the extra to the running home screen, which must answer with the
        // over-limit toast; ListenerService sends this extra when the plan time runs out.
        start().newIntent(new Intent().putExtra("is_force_stop", true));
        assertEquals("已经超过预设的使用时长不能再使用！", ShadowToast.getTextOfLatestToast());
    }
}
