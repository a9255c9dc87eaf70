/*
 * Runs two timers for the toddler launcher, driven by intents sent through the static action
 * helpers: a one-shot plan timer that ends allowed use, and a repeating rest timer that opens
 * AlertActivity. When the plan timer fires, it brings MainActivity forward with a force-stop extra
 * unless a fixed package is on top. Either way it sets the is_plan_outtime flag in the preferences
 * file that MainActivity reads before launching apps. Each start action cancels the earlier timer
 * of its kind, so at most one of each runs; onDestroy cancels both.
 */
package tk.galdalin.toddlerlauncher;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ListenerService extends Service {

    public static final String TAG = "ListenerService";
    /**
     * Prefix for every action string below; those constants are built once when the class loads,
     * so reassigning this field later does not change them.
     */
    public static String ACTION = "tk.galdalin";

    private static final String ACTION_START = ACTION + ".START";
    private static final String ACTION_STOP = ACTION + ".STOP";
    private static final String ACTION_START_PLAN = ACTION + ".START_PLAN";
    private static final String ACTION_STOP_PLAN = ACTION + ".STOP_PLAN";
    private static final String ACTION_START_LEST = ACTION + ".START_LEST";
    private static final String ACTION_STOP_LEST = ACTION + ".STOP_LEST";

    /**
     * Shared static flags; MainActivity sets both to 0 each time it launches an app from its grid.
     */
    public static int STATUS = 0;
    public static int STATUS2 = 1;

    private Timer planTimer;
    private Timer lestTimer;
    /**
     * Package names of apps that answer the home-screen intent, read once in onCreate and matched
     * against running processes by isLauncherRunnig.
     */
    private List<String> names;
    /**
     * Same private preferences file MainActivity opens, so the is_plan_outtime flag written here
     * is what its click handler reads.
     */
    private SharedPreferences settings;


    @Override
    public void onCreate() {
        super.onCreate();

        // Captured once per service instance, so home apps installed after the service starts are
        // not in the list.
        names = lancherNames();
        settings = getSharedPreferences("config_file_name", Context.MODE_PRIVATE);
    }

    @Override
    public void onDestroy() {
        // The timer threads would outlive the service and go on firing.
        if (planTimer != null) {
            planTimer.cancel();
        }
        if (lestTimer != null) {
            lestTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent != null) {
            if (intent.getAction().equals(ACTION_START_PLAN)) {
                if (planTimer != null) {
                    // The old timer is cancelled before being replaced; otherwise its thread would
                    // keep running and fire its task as well as the new one.
                    planTimer.cancel();
                }
                planTimer = null;
                // Delay in milliseconds until use ends; 0, or a missing extra, means no limit is
                // set.
                long time = intent.getLongExtra("time", 0);
                if (time == 0) {
                    // The flag is cleared in both branches, so apps can be launched again until a
                    // newly scheduled task sets it.
                    settings.edit().putBoolean("is_plan_outtime", false).commit();
                } else {
                    planTimer = new Timer();
                    planTimer.schedule(new PlanTimerTask(), time);
                    settings.edit().putBoolean("is_plan_outtime", false).commit();

                }
            } else if (intent.getAction().equals(ACTION_STOP_PLAN)) {
                if (planTimer != null) {
                    planTimer.cancel();
                }
            } else if (intent.getAction().equals(ACTION_START_LEST)) {
                if (lestTimer != null) {
                    lestTimer.cancel();
                }
                lestTimer = null;
                long lesttime = intent.getLongExtra("lesttime", 0);
                // The rest timer needs at least five minutes (300000 ms): 600000 first fires after
                // ten minutes and then every ten minutes, while 120000 leaves no rest timer at
                // all, since the old one was already cancelled.
                if (lesttime >= 5 * 60 * 1000L) {
                    lestTimer = new Timer();
                    lestTimer.schedule(new LestTimerTask(), lesttime, lesttime);
                }
            } else if (intent.getAction().equals(ACTION_STOP_LEST)) {
                if (lestTimer != null) {
                    lestTimer.cancel();
                }
            }
        }
    }

    public static void actionStart(Context ctx) {
        Intent i = new Intent(ctx, ListenerService.class);
        i.setAction(ACTION_START);
        ctx.startService(i);
    }

    public static void actionStop(Context ctx) {
        Intent i = new Intent(ctx, ListenerService.class);
        i.setAction(ACTION_STOP);
        ctx.startService(i);
    }

    public static void actionStartPlan(Context ctx, long time) {
        Intent i = new Intent(ctx, ListenerService.class);
        i.setAction(ACTION_START_PLAN);
        i.putExtra("time", time);
        ctx.startService(i);
    }

    public static void actionStopPlan(Context ctx) {
        Intent i = new Intent(ctx, ListenerService.class);
        i.setAction(ACTION_STOP_PLAN);
        ctx.startService(i);
    }

    public static void actionStartLest(Context ctx, long lesttime) {
        Intent i = new Intent(ctx, ListenerService.class);
        i.setAction(ACTION_START_LEST);
        i.putExtra("lesttime", lesttime);
        ctx.startService(i);
    }

    public static void actionStopLest(Context ctx) {
        Intent i = new Intent(ctx, ListenerService.class);
        i.setAction(ACTION_STOP_LEST);
        ctx.startService(i);
    }

    private List<String> lancherNames() {
        List<String> list = new ArrayList<String>();
        String packagename;
        PackageManager pkgMgt = getPackageManager();
        Intent it = new Intent(Intent.ACTION_MAIN);
        it.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> ra = pkgMgt.queryIntentActivities(it, 0);
        for (int i = 0; i < ra.size(); i++) {
            packagename = ra.get(i).activityInfo.packageName;
            Log.d("admin", "package = " + packagename);
            list.add(packagename);
        }
        return list;
    }

    /**
     * Returns true when any foreground process has a name equal to one of the home package names
     * gathered in onCreate; the loops keep scanning after a match.
     */
    public boolean isLauncherRunnig() {
        boolean result = false;
        ActivityManager mActivityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appList = mActivityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo running : appList) {
            if (running.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (int i = 0; i < names.size(); i++) {
                    if (names.get(i).equals(running.processName)) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Runs on the timer's background thread once every period; FLAG_ACTIVITY_NEW_TASK is needed
     * because the activity is started from a service context rather than an activity.
     */
    class LestTimerTask extends TimerTask {
        @Override
        public void run() {
            Intent it = new Intent(ListenerService.this, AlertActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
        }
    }

    /**
     * One-shot task for the plan timer: redirects to MainActivity and marks the allowed time as
     * used up.
     */
    class PlanTimerTask extends TimerTask {
        @Override
        public void run() {
            ActivityManager mActivityManager = (ActivityManager) ListenerService.this.getSystemService(Context.ACTIVITY_SERVICE);
            // Reads only the single most recent task and takes the package of its top activity.
            ComponentName topActivity = mActivityManager.getRunningTasks(1).get(0).topActivity;
            String top = topActivity.getPackageName();
            // When the fixed package is on top there is no redirect, but the flag below is still
            // set.
            if (!"com.xingongchang.kid".equals(top)) {
                Intent intent = new Intent();
                intent.setClass(ListenerService.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("is_force_stop", true);
                startActivity(intent);
            }
            // Persisted, so MainActivity keeps refusing launches even across restarts until the
            // next START_PLAN clears it.
            settings.edit().putBoolean("is_plan_outtime", true).commit();
            if (planTimer != null) {
                // Ends the timer thread; this task has already run and is not scheduled again.
                planTimer.cancel();
            }
        }
    }

}
