package tk.galdalin.toddlerlauncher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        TestApps.idle();
        return home;
    }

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
}
