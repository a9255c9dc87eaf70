/*
 * Drives the rows of the settings list through pick() and checks what each row leads to: a started
 * activity, a toast, a dialog, a saved preference or a started service. Dialogs are read through
 * TestApps.dialog(), which returns the most recently shown alert dialog, so each check sees the
 * dialog opened by the click just before it. The password test spans two activities: it writes the
 * preferences through SettingActivity and reads them back through a new MainActivity.
 */
package tk.galdalin.toddlerlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tk.galdalin.toddlerlauncher.db.DatabaseManager;
import tk.galdalin.toddlerlauncher.model.UseList;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    /**
     * JUnit makes a new instance of the class for each test method, so every test gets its own
     * fully set-up SettingActivity.
     */
    private final SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();

    private void pick(int menu) {
        // Rows are assumed to follow the MainActivity menu constants in order, starting at
        // MENU_ADD_APP. For example, MENU_ADD_APP itself maps to row 0.
        int position = menu - MainActivity.MENU_ADD_APP;
        ListView list = settings.findViewById(R.id.setting_list);
        // getChildAt only returns rows that have been laid out, and the row's position is passed
        // as its id too.
        list.performItemClick(list.getChildAt(position), position, position);
        // Work posted by the click handler, such as showing a dialog or toast, only runs once the
        // main looper idles.
        TestApps.idle();
    }

    private String nextStarted() {
        // getNextStartedActivity takes the intent off the queue of started activities, so each
        // call consumes one start. If nothing was started, the result is null and this line
        // throws.
        return shadowOf(settings).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void addAppsAndRestReminderOpenTheirScreens() {
        pick(MainActivity.MENU_ADD_APP);
        assertEquals(AddAppsActivity.class.getName(), nextStarted());
        pick(MainActivity.MENU_LSET_ALERT);
        assertEquals(SetAlertActivity.class.getName(), nextStarted());
    }

    @Test
    public void changePasswordSavesWhatForgotPasswordReads() {
        pick(MainActivity.MENU_ALTER_PASS);
        // Pressing OK with every field left empty must be refused with a toast.
        TestApps.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());

        pick(MainActivity.MENU_ALTER_PASS);
        // The dialog's view is expected to hold three fields: password, question, answer.
        LinearLayout fields = (LinearLayout) shadowOf(TestApps.dialog()).getView();
        ((EditText) fields.getChildAt(0)).setText("2468");
        ((EditText) fields.getChildAt(1)).setText("最喜欢的颜色？");
        ((EditText) fields.getChildAt(2)).setText("红色 ");
        TestApps.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("2468", TestApps.prefs().getString(Config.PASSWORD, null));

        // A separate MainActivity reads the same shared preferences that SettingActivity just
        // wrote.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(home).clickMenuItem(MainActivity.MENU_GET_PASS);
        assertEquals("最喜欢的颜色？", shadowOf(TestApps.dialog()).getMessage().toString());
        TestApps.answer("红色", AlertDialog.BUTTON_POSITIVE);
        assertEquals("新密码", shadowOf(TestApps.dialog()).getMessage().toString());
    }

    @Test
    public void useReportListsTheDaysAndOpensOne() {
        // Existing days are deleted first so that the report reaches its empty case and shows a
        // toast.
        DatabaseManager db = DatabaseManager.getInstance(settings);
        for (UseList day : db.getAllUseLists()) {
            db.deleteUseList(day);
        }
        pick(MainActivity.MENU_USE_REPORT);
        assertEquals("还没有使用记录", ShadowToast.getTextOfLatestToast());

        UseList day = new UseList();
        day.setName("2026-12-01");
        // The id check below relies on addUseList assigning the id to this same object.
        db.addUseList(day);
        pick(MainActivity.MENU_USE_REPORT);
        ShadowAlertDialog report = shadowOf(TestApps.dialog());
        assertEquals("2026-12-01", report.getItems()[0].toString());
        report.clickOnItem(0);
        Intent details = shadowOf(settings).getNextStartedActivity();
        assertEquals(UseReportDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the comparison.
        assertEquals(day.getId(), details.getIntExtra("uselistid", -1));
    }

    @Test
    public void planTimeStartsThePlanTimer() {
        pick(MainActivity.MENU_LIMIT);
        shadowOf(TestApps.dialog()).getView().findViewById(R.id.button90).performClick();
        // getNextStartedService also consumes what it returns, so the check after the button0
        // click sees only that later start.
        Intent plan = shadowOf(settings.getApplication()).getNextStartedService();
        assertEquals("tk.galdalin.START_PLAN", plan.getAction());
        // 90 minutes times 60 seconds times 1000 ms gives 5,400,000 ms.
        assertEquals(90 * 60 * 1000L, plan.getLongExtra("time", -1));
        assertFalse(TestApps.dialog().isShowing());

        pick(MainActivity.MENU_LIMIT);
        shadowOf(TestApps.dialog()).getView().findViewById(R.id.button0).performClick();
        assertEquals(0, shadowOf(settings.getApplication()).getNextStartedService().getLongExtra("time", -1));
    }

    @Test
    public void aboutShowsTheAppNameAndText() {
        pick(MainActivity.MENU_ABOUT);
        assertEquals(settings.getString(R.string.app_name), shadowOf(TestApps.dialog()).getTitle().toString());
        assertEquals(settings.getString(R.string.about), shadowOf(TestApps.dialog()).getMessage().toString());
    }
}
