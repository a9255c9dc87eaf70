package tk.galdalin.toddlerlauncher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** Test helpers: launcher apps in the shadow package manager, preferences and dialogs. */
final class TestApps {

    private TestApps() {
    }

    /** Installs a launcher app whose label is its package name's last part. */
    static void install(String pkg) {
        Context app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
        pm.installPackage(info);
        pm.setApplicationIcon(pkg, new ColorDrawable(Color.BLUE));
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".Main";
        activity.applicationInfo = info.applicationInfo;
        activity.nonLocalizedLabel = info.applicationInfo.nonLocalizedLabel;
        pm.addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(new ComponentName(pkg, activity.name), filter);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Config.CONFIG_FILE_NAME, 0);
    }

    /** Runs what is due on the main looper, with a frame's time for layout passes. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Idles the main looper until done holds, for work that answers from other threads. */
    static void until(String what, BooleanSupplier done) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue(what, System.currentTimeMillis() < deadline);
            idle();
        }
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Types into the latest dialog's text field and presses the given button. */
    static void answer(String text, int button) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        press(button);
    }
}
