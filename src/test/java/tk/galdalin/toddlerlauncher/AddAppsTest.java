/*
 * Drives AddAppsActivity under Robolectric on its two tabs. The local tab ticks installed apps
 * against a whitelist kept in shared preferences as package name to 1 or 0. The market tab loads a
 * catalogue, icons and APKs from a server that the tests start as a separate java process on port
 * 80 of 127.0.0.1. Each market test starts that process itself, and the @After method ends it.
 * Rows are read straight off the ListView, so only rows currently laid out can be checked, and
 * each open() or controller() call builds a new activity.
 */
package tk.galdalin.toddlerlauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tk.galdalin.toddlerlauncher.app.AppAdapter;
import tk.galdalin.toddlerlauncher.app.AppModel;

@RunWith(RobolectricTestRunner.class)
public class AddAppsTest {

    /**
     * Holds the current test's server process; it stays null in tests that need no market, so
     * stopMarket then does nothing.
     */
    private Process market;

    @After
    public void stopMarket() throws InterruptedException {
        if (market != null) {
            // waitFor blocks until the process has exited, so port 80 is free before the next
            // test; a second call after the process is gone returns at once.
            market.destroy();
            market.waitFor();
        }
    }

    /** Starts the market stand-in the way the README does and waits for its port. */
    private void startMarket() throws Exception {
        // Runs MarketServer.java in the java launcher's source-file mode with the JDK running the
        // tests, passing stubs/market as its argument; inheritIO puts its output in the test log.
        market = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/market/MarketServer.java", "stubs/market").inheritIO().start();
        // Retries a connection every 200 ms, the sleep being the loop's update step, and fails the
        // assertion once 30 s have passed without one.
        for (long deadline = System.currentTimeMillis() + 30000; ; Thread.sleep(200)) {
            // A successful connection is the readiness signal; try-with-resources closes the
            // socket at once.
            try (Socket socket = new Socket("127.0.0.1", 80)) {
                return;
            } catch (Exception e) {
                assertTrue("market server did not start", System.currentTimeMillis() < deadline);
            }
        }
    }

    private static AddAppsActivity open() {
        return controller().get();
    }

    private static ActivityController<AddAppsActivity> controller() {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // when this returns.
        return Robolectric.buildActivity(AddAppsActivity.class).setup();
    }

    private static View row(AddAppsActivity activity, int i) {
        // getChildAt returns null past the last laid-out row, which is what ends the row loops.
        return ((ListView) activity.findViewById(R.id.add_apps_list)).getChildAt(i);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Idles the main looper until the market list shows two rows. */
    private static AddAppsActivity openMarket() throws Exception {
        return openMarket(controller());
    }

    /**
     * Takes the controller so a caller can act between building the activity and opening the
     * market tab, or drive its lifecycle afterwards.
     */
    private static AddAppsActivity openMarket(ActivityController<AddAppsActivity> controller) throws Exception {
        AddAppsActivity activity = controller.get();
        activity.findViewById(R.id.shop_app).performClick();
        ListView list = activity.findViewById(R.id.add_apps_list);
        // The served catalogue lists two apps, so two rows mean it has been shown.
        TestApps.until("no catalogue", () -> list.getChildCount() == 2);
        return activity;
    }

    @Test
    public void localTabTicksTheWhitelist() {
        TestApps.install("com.example.bear");
        TestApps.install("com.example.cat");
        TestApps.prefs().edit().putInt("com.example.bear", 1).commit();
        AddAppsActivity activity = open();
        TestApps.idle();
        String labels = "";
        for (int i = 0; row(activity, i) != null; i++) {
            labels += text(row(activity, i), R.id.item_list_app_name) + " ";
            boolean ticked = ((CheckBox) row(activity, i).findViewById(R.id.item_list_app_checkbox)).isChecked();
            assertEquals(text(row(activity, i), R.id.item_list_app_name).equals("bear"), ticked);
            assertNotNull(((ImageView) row(activity, i).findViewById(R.id.item_list_app_image)).getDrawable());
        }
        // startsWith lets other rows follow bear and cat.
        assertTrue(labels, labels.startsWith("bear cat "));
        row(activity, 0).findViewById(R.id.item_list_app_checkbox).performClick();
        row(activity, 1).findViewById(R.id.item_list_app_checkbox).performClick();
        assertEquals(0, TestApps.prefs().getInt("com.example.bear", -1));
        assertEquals(1, TestApps.prefs().getInt("com.example.cat", -1));

        // Without a market server the market tab stays empty and the local tab still works.
        activity.findViewById(R.id.shop_app).performClick();
        TestApps.idle();
        assertEquals(0, ((ListView) activity.findViewById(R.id.add_apps_list)).getChildCount());
        activity.findViewById(R.id.local_app).performClick();
        TestApps.idle();
        // Switching back must restore the local rows in their order.
        assertEquals("cat", text(row(activity, 1), R.id.item_list_app_name));
    }

    @Test
    public void firstSetupShowsFinishThenBack() {
        // With nothing saved, the activity runs as first setup: finish is shown, back is hidden,
        // and finish opens MainActivity and closes. The second activity shows the later state, so
        // finishing the first setup must have recorded it.
        AddAppsActivity first = open();
        // The window is a plain application window, not a system overlay.
        assertEquals(WindowManager.LayoutParams.TYPE_BASE_APPLICATION, first.getWindow().getAttributes().type);
        assertEquals(View.GONE, first.findViewById(R.id.btn_back).getVisibility());
        first.findViewById(R.id.btn_finish).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        AddAppsActivity later = open();
        assertEquals(View.GONE, later.findViewById(R.id.btn_finish).getVisibility());
        later.findViewById(R.id.btn_back).performClick();
        assertTrue(later.isFinishing());
    }

    @Test
    public void backKeyOnTheFirstUseGoesHome() {
        AddAppsActivity activity = open();
        // A back key on first use also leaves first setup. It opens MainActivity and stores
        // IS_FIRST as false, which is read here with a default of true so that a missing key
        // fails.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(TestApps.prefs().getBoolean(Config.IS_FIRST, true));
    }

    @Test
    public void marketTabListsTheCatalogueWithIconsAndInstalledState() throws Exception {
        // songs is installed and blocks is not, so the two rows must show the installed and
        // install states, with the download button disabled and enabled.
        TestApps.install("com.example.songs");
        startMarket();
        ActivityController<AddAppsActivity> controller = controller();
        // The catalogue's answer waits on the main looper while collections run, and is not lost.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(100);
            System.gc();
        }
        AddAppsActivity activity = openMarket(controller);
        View blocks = row(activity, 0);
        View songs = row(activity, 1);
        assertEquals("积木", text(blocks, R.id.app_title));
        assertEquals("搭积木的小游戏", text(blocks, R.id.app_info));
        assertEquals("安裝", text(blocks, R.id.txt));
        assertTrue(blocks.findViewById(R.id.app_download).isEnabled());
        assertEquals("儿歌", text(songs, R.id.app_title));
        assertEquals("已安裝", text(songs, R.id.txt));
        assertFalse(songs.findViewById(R.id.app_download).isEnabled());
        assertEquals(null, row(activity, 2));
        ImageView icon = blocks.findViewById(R.id.app_logo);
        // The icon arrives after the text, so this waits for a drawable instead of checking once.
        TestApps.until("no icon", () -> icon.getDrawable() != null);
    }

    @Test
    public void installDownloadsTheApkAndOpensTheInstaller() throws Exception {
        startMarket();
        AddAppsActivity activity = openMarket();
        // Clicking install on blocks must download the APK to Config.APK_SAVE plus the app title
        // plus .apk. It must then open the file with an ACTION_VIEW intent of the APK MIME type
        // and mark the row installed. The saved bytes have to match the served file exactly.
        row(activity, 0).findViewById(R.id.app_download).performClick();
        TestApps.until("no installer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        File apk = new File(Config.APK_SAVE + "积木.apk");
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(apk.getAbsolutePath(), installer.getData().getPath());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/market/blocks.apk")), Files.readAllBytes(apk.toPath()));
        assertEquals("已安裝", text(row(activity, 0), R.id.txt));
    }

    @Test
    public void installStillOpensTheInstallerWhenItsRowIsOffScreen() throws Exception {
        startMarket();
        AddAppsActivity activity = openMarket();
        // The songs row is clicked before the tab switch, so the installer has to open even though
        // that row's view has left the list.
        row(activity, 1).findViewById(R.id.app_download).performClick();
        // The local tab holds one row, so the market's second row is off screen.
        activity.findViewById(R.id.local_app).performClick();
        TestApps.until("no installer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(new File(Config.APK_SAVE + "儿歌.apk").getAbsolutePath(),
                shadowOf(activity).getNextStartedActivity().getData().getPath());
    }

    @Test
    public void aFailedDownloadStopsItsProgressChecksAndCanBeRetried() throws Exception {
        startMarket();
        ActivityController<AddAppsActivity> controller = controller();
        AddAppsActivity activity = openMarket(controller);
        // Stopping the server after the catalogue has loaded makes the download started next fail.
        stopMarket();
        row(activity, 0).findViewById(R.id.app_download).performClick();
        Thread.sleep(2000);
        TestApps.idle();
        Thread.sleep(1500);
        // After 3.5 s of waiting with one idle in between, the main looper must have nothing
        // pending; repeated progress checks would still be queued.
        assertTrue("progress checks go on after the download failed", shadowOf(Looper.getMainLooper()).isIdle());
        // After a pause and resume, the row must show the install label again with its button
        // enabled, so the failure left the app ready for another try.
        controller.pause().resume();
        TestApps.idle();
        assertEquals("安裝", text(row(activity, 0), R.id.txt));
        assertTrue(row(activity, 0).findViewById(R.id.app_download).isEnabled());
    }

    @Test
    public void appAdapterShowsNamesAndLoadsIconsWithTheLogoAsFallback() throws Exception {
        startMarket();
        Context context = RuntimeEnvironment.getApplication();
        // The second URL names an icon the server does not hold, so its row keeps the logo
        // drawable while the first row's logo is replaced by the loaded image.
        AppAdapter adapter = new AppAdapter(context, Arrays.asList(
                new AppModel("积木", "http://market.api.example/blocks.png"),
                new AppModel("无图", "http://market.api.example/missing.png")));
        View found = adapter.getView(0, null, new GridView(context));
        View missing = adapter.getView(1, null, new GridView(context));
        assertEquals("积木", text(found, R.id.item_app_name));
        ImageView icon = found.findViewById(R.id.item_app_image);
        TestApps.until("no icon", () -> resourceOf(icon) != R.drawable.logo);
        assertEquals(R.drawable.logo, resourceOf(missing.findViewById(R.id.item_app_image)));
    }

    private static int resourceOf(ImageView image) {
        // Robolectric records which resource a drawable was made from, which tells the logo apart
        // from a downloaded image.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }
}
