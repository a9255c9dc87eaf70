/*
 * Installs three launcher apps before each test, opens MainActivity and taps its grid to launch
 * them. It then checks the usage records: the day list found through the "use_list_id" preference,
 * and UseReportDetailsActivity's rendering of that list. Each tap starts one run and closes the
 * previous one. Moving the saved "time" preference back a day makes the next tap start a new day
 * list.
 */
package tk.galdalin.toddlerlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tk.galdalin.toddlerlauncher.db.DatabaseManager;
import tk.galdalin.toddlerlauncher.model.UseInfo;
import tk.galdalin.toddlerlauncher.model.UseList;

@RunWith(RobolectricTestRunner.class)
public class UsageLogTest {

    private ActivityController<MainActivity> home;

    @Before
    public void startHome() {
        for (String app : new String[] {"com.example.bear", "com.example.cat", "com.example.dog"}) {
            TestApps.install(app);
            // Each package name gets the value 1 in the launcher's preferences before MainActivity
            // is built. The checks below expect the grid to show bear, cat, dog at positions 0, 1,
            // 2.
            TestApps.prefs().edit().putInt(app, 1).commit();
        }
        home = Robolectric.buildActivity(MainActivity.class).setup();
        // The grid's children exist only after a layout pass, and tap() reads them with
        // getChildAt.
        TestApps.idle();
    }

    private void tap(int position) {
        GridView grid = home.get().findViewById(R.id.apps_list);
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    private UseList today() {
        // If the preference is missing, id 0 is looked up.
        return DatabaseManager.getInstance(home.get()).getUseListWithId(TestApps.prefs().getInt("use_list_id", 0));
    }

    @Test
    public void launchesOfADayShareOneListAndALaterDayOpensANewOne() {
        tap(0);
        tap(1);
        UseList day = today();
        // The day list is named after the local date, for example 2026-12-01.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), day.getName());
        List<UseInfo> infos = day.getuseInfos();
        assertEquals(2, infos.size());
        assertEquals("com.example.bear", infos.get(0).getPackageName());
        assertEquals("com.example.cat", infos.get(1).getPackageName());
        assertTrue(infos.get(0).getEnd() >= infos.get(0).getStart());
        // A run's end is filled in by the next launch, so bear's end comes no later than cat's
        // start. Cat, still running, keeps an end of 0.
        assertTrue(infos.get(0).getEnd() <= infos.get(1).getStart());
        assertEquals(0, infos.get(1).getEnd());

        // Saving a last time 24 hours in the past makes the next launch count as a new day.
        TestApps.prefs().edit().putLong("time", System.currentTimeMillis() - 24 * 3600 * 1000L).commit();
        tap(2);
        assertNotEquals(day.getId(), today().getId());
        assertEquals("com.example.dog", today().getuseInfos().get(0).getPackageName());
        // The earlier day keeps its two runs after the new list is opened.
        assertEquals(2, DatabaseManager.getInstance(home.get()).getUseListWithId(day.getId()).getuseInfos().size());
    }

    @Test
    public void dayReportShowsEachRunAndReloadsWhenItComesBack() {
        tap(0);
        tap(1);
        ActivityController<UseReportDetailsActivity> report = Robolectric.buildActivity(UseReportDetailsActivity.class,
                new Intent().putExtra("uselistid", today().getId())).setup();
        TestApps.idle();
        // The report opens as an ordinary application window.
        assertEquals(WindowManager.LayoutParams.TYPE_BASE_APPLICATION, report.get().getWindow().getAttributes().type);
        ListView list = report.get().findViewById(R.id.use_report_list);
        View bear = list.getChildAt(0);
        assertEquals("bear", ((TextView) bear.findViewById(R.id.report_app_name)).getText().toString());
        assertNotNull(((ImageView) bear.findViewById(R.id.report_icon)).getDrawable());
        String clock = "\\d\\d:\\d\\d:\\d\\d";
        String bearTimes = ((TextView) bear.findViewById(R.id.report_start_end)).getText().toString();
        // The separator is "到" followed by two spaces, and the text must match exactly.
        assertTrue(bearTimes, bearTimes.matches(clock + " 到  " + clock));
        // Both runs last under a minute, so the total rounds to 0 minutes.
        assertEquals("总共运行0分钟", ((TextView) bear.findViewById(R.id.report_total_time)).getText().toString());
        String catTimes = ((TextView) list.getChildAt(1).findViewById(R.id.report_start_end)).getText().toString();
        // A run with end 0 shows the running text in place of an end time.
        assertTrue(catTimes, catTimes.matches(clock + " 到  运行中。。。"));
        assertEquals("总共运行0分钟", ((TextView) list.getChildAt(1).findViewById(R.id.report_total_time)).getText().toString());

        // Stopping the report while dog is launched, then restarting it, checks that the data is
        // reloaded when the activity comes back.
        report.pause().stop();
        tap(2);
        report.restart().start().resume();
        TestApps.idle();
        // The same ListView object is reused, so the reload must refill it with three rows. Cat
        // now has an end time, because dog's start closed it.
        assertEquals(3, list.getChildCount());
        catTimes = ((TextView) list.getChildAt(1).findViewById(R.id.report_start_end)).getText().toString();
        assertTrue(catTimes, catTimes.matches(clock + " 到  " + clock));

        report.get().findViewById(R.id.report_back).performClick();
        // The back view finishes the activity instead of opening another screen.
        assertTrue(report.get().isFinishing());
    }
}
