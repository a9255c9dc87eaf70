/*
 * Home-screen activity that shows a grid of launchable apps, limited to packages whose preference
 * value is 1, and starts the one the child taps. A tap is refused while ListenerService has set
 * is_plan_outtime. Otherwise each launch is logged through DatabaseManager as a UseInfo session
 * under a per-day UseList, and the previous session is closed on later launches the same day. A
 * long press puts the grid in edit mode, where shaking icons show delete buttons that unflag a
 * package. Leaving, through back or the exit view, and opening settings both need the stored
 * password, which a security question can reset.
 */
package tk.galdalin.toddlerlauncher;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tk.galdalin.toddlerlauncher.db.DatabaseManager;
import tk.galdalin.toddlerlauncher.db.PreHelper;
import tk.galdalin.toddlerlauncher.model.UseInfo;
import tk.galdalin.toddlerlauncher.model.UseList;

public class MainActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "MainActivity";
    public static boolean DEBUG = true;

    private SharedPreferences settings;

    /**
     * Menu ids; this activity adds only MENU_GET_PASS to its options menu.
     */
    public static final int MENU_ADD_APP = 1;
    public static final int MENU_ALTER_PASS = 2;
    public static final int MENU_USE_REPORT = 3;
    public static final int MENU_LSET_ALERT = 4;
    public static final int MENU_LIMIT = 5;
    public static final int MENU_ABOUT = 6;
    public static final int MENU_GET_PASS = 7;

    /**
     * Filtered launchable activities backing the grid; rebuilt in place by loadApps, and the
     * adapter reads it directly.
     */
    private List<ResolveInfo> mApps;
    private GridView mGridView;
    private AppsAdapter appsAdapter;
    private View mViewSetting;
    private View mViewExit;
    /**
     * Edit-mode flag read by getView; a long press turns it on for every cell at once.
     */
    private boolean mShow = false;

    /**
     * Result of the most recent isRunToday call.
     */
    private Boolean isRunToday = false;

    Handler mHandler = new Handler();

    private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
            // Returning true consumes the long press so the item's normal click does not also
            // launch the app.
            mShow = true;
            appsAdapter.notifyDataSetChanged();
            return true;
        }
    };

    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
            // Written true by ListenerService's plan task when the time limit runs out, and
            // cleared when a new plan is started.
            boolean isPlanOutTime = settings.getBoolean("is_plan_outtime", false);
            if (!isPlanOutTime) {
                ResolveInfo info = mApps.get(position);
                ListenerService.STATUS = 0;
                ListenerService.STATUS2 = 0;

                String pkg = info.activityInfo.packageName;
                String cls = info.activityInfo.name;

                ComponentName componet = new ComponentName(pkg, cls);
                Intent i = new Intent("android.intent.action.MAIN");
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addCategory(Intent.CATEGORY_HOME);
                i.setComponent(componet);
                startActivity(i);

                //添加统计数据库
                if (isRunToday()) {
                    //更新上一条记录的时间并新建一条插入数据库
                    int useInfoId = settings.getInt("use_info_id", -1);
                    // -1 means no session has been recorded yet; otherwise that session is closed
                    // by stamping its end with now, so each session runs from one grid launch to
                    // the next.
                    if (useInfoId != -1) {
                        UseInfo item = DatabaseManager.getInstance(MainActivity.this).getUseInfoWithId(useInfoId);
                        long ct = System.currentTimeMillis();
                        item.setEnd(ct);
                        DatabaseManager.getInstance(MainActivity.this).updateUseInfo(item);
                    }
                    // Attaches the new session to the day's list whose id was saved when the first
                    // launch of the day created it; 0 is the fallback when no id was saved.
                    int uselistid = settings.getInt("use_list_id", 0);
                    UseList ul = DatabaseManager.getInstance(MainActivity.this).getUseListWithId(uselistid);

                    // newUseInfo supplies the row and updateUseInfo stores the filled-in values;
                    // its id is saved so the next launch can close this session.
                    UseInfo item = DatabaseManager.getInstance(MainActivity.this).newUseInfo();
                    item.setName(cls);
                    item.setPackageName(pkg);
                    item.setList(ul);
                    long ct = System.currentTimeMillis();
                    item.setStart(ct);
                    DatabaseManager.getInstance(MainActivity.this).updateUseInfo(item);
                    settings.edit().putInt("use_info_id", item.getId()).commit();

                    Log.i(TAG, "开始运行" + item.getPackageName());
                } else {
                    // First launch on a new calendar day: a fresh list named with today's date is
                    // created, and this branch only opens a new session under it.
                    UseList ul = new UseList();
                    ul.setName(getUseListName());
                    DatabaseManager.getInstance(MainActivity.this).addUseList(ul);

                    UseInfo item = DatabaseManager.getInstance(MainActivity.this).newUseInfo();
                    item.setName(cls);
                    item.setPackageName(pkg);
                    item.setList(ul);
                    long ct = System.currentTimeMillis();
                    item.setStart(ct);
                    DatabaseManager.getInstance(MainActivity.this).updateUseInfo(item);
                    settings.edit().putInt("use_info_id", item.getId()).commit();

                    // Saved so later launches on the same day reuse this list in the branch above.
                    settings.edit().putInt("use_list_id", ul.getId()).commit();
                    Log.i(TAG, "开始运行" + item.getPackageName());

                }

            } else {
                // Shown instead of launching once the time limit has run out.
                Toast.makeText(MainActivity.this, "已经超过预设的使用时长不能再使用！", Toast.LENGTH_LONG).show();
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The platform requires window features to be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        // Asks the update library to check for updates on any network, not only Wi-Fi.
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.update(this);

        settings = getSharedPreferences("config_file_name", Context.MODE_PRIVATE);
        // Holds the last-run timestamp that isRunToday compares against.
        helper = new PreHelper(this);
        mApps = new ArrayList<ResolveInfo>();
        mGridView = (GridView) findViewById(R.id.apps_list);
        appsAdapter = new AppsAdapter();
        mGridView.setAdapter(appsAdapter);
        mGridView.setOnItemClickListener(listener);
        mGridView.setOnItemLongClickListener(longClickListener);

        mViewSetting = findViewById(R.id.apps_setting);
        mViewExit = findViewById(R.id.apps_exit);
        mViewSetting.setOnClickListener(this);
        mViewExit.setOnClickListener(this);

        loadApps();
    }


    // 顶层应用的包名不含 com.hosmart.room 时返回 true
    public boolean isHome() {
        // Returns true unless the package of the top task's top activity contains a fixed package
        // string.
        ActivityManager mActivityManager = (ActivityManager) this.getSystemService(Activity.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
        return ((rti.get(0).topActivity.getPackageName().contains("com.hosmart.room")) ? false : true);
    }

    @Override
    protected void onResume() {
        // Reloads the grid each time the activity returns, so package flags changed while it was
        // hidden take effect.
        loadApps();
        super.onResume();
        // Paired with the onPause call for the analytics library's session tracking.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Keeps each launchable activity whose package has preference value 1; 0 or a missing key
     * hides it. Activities are tested one by one, so a package with two launcher activities shows
     * two cells.
     */
    private void loadApps() {
        mApps.clear();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pm = getPackageManager();
        List<ResolveInfo> mList = pm.queryIntentActivities(mainIntent, 0);
        for (int i = 0; i < mList.size(); i++) {
            ResolveInfo ri = mList.get(i);
            String pn = ri.activityInfo.packageName;
            if (1 == settings.getInt(pn, 0)) {
                mApps.add(ri);
            }
        }
        appsAdapter.notifyDataSetChanged();
    }


    /**
     * Compares the calendar day of the stored last-run time with today, in the device's default
     * time zone. If the stored time falls on an earlier day than now, the two yyyy-MM-dd strings
     * differ, now is stored, and false is returned. Any later call on the same day returns true,
     * so only the first launch of each day takes the new-list branch.
     */
    Boolean isRunToday() {
        long loginTime = helper.getIstoday();
        long timeMillis = System.currentTimeMillis();
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        String sp_time = sf.format(loginTime);
        String current_time = sf.format(timeMillis);
        if (!sp_time.equals(current_time)) {
            // 这是第二天了！！！(这不一定是真正意义上的第二天哦．．．．只是以00:00分为2个新的一天划分点)
            isRunToday = false;
            helper.setIstoday(timeMillis);//保存最后一次运行时间
        } else {
            // 同一天呢
            isRunToday = true;
        }

        return isRunToday;

    }

    PreHelper helper;

    /**
     * Uses the same yyyy-MM-dd pattern as isRunToday, so each list's name is the day that the date
     * check treats as one day.
     */
    private String getUseListName() {
        // create a date format
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // get system date and time
        Date now = new Date();
        // format the date
        String nowStr = sdf.format(now);
        return nowStr;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Extra set by ListenerService's plan task when it brings this activity forward after the
        // time limit.
        boolean isForceStop = intent.getBooleanExtra("is_force_stop", false);
        if (isForceStop) {
            Toast.makeText(this, "已经超过预设的使用时长不能再使用！", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and replaced by the password prompt, so it never closes the launcher by
        // itself.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            exitAlert();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Password-guarded exit: the stored password and the input are both trimmed, and a built-in
     * default is used when none is stored.
     */
    private void exitAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("输入密码");

        final EditText input = new EditText(this);
        input.setPadding(10, 5, 10, 5);

        alert.setView(input);

        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString().trim();
                String pass = settings.getString("password", "12345678").trim();
                if (pass.equals(value)) {
                    // Both service timers are stopped before finishing, so no rest alert or forced
                    // return follows the exit.
                    ListenerService.actionStopLest(MainActivity.this);
                    ListenerService.actionStopPlan(MainActivity.this);
                    finish();
                } else {
                    Toast.makeText(MainActivity.this, "密码错误", Toast.LENGTH_SHORT).show();
                }
            }
        });

        alert.setNeutralButton("忘记密码", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                getPass();
            }
        });

        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }


    /**
     * Same password check as exitAlert, but a match opens SettingActivity instead of exiting.
     */
    private void settingAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setMessage("输入密码");

        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString().trim();
                String pass = settings.getString("password", "12345678").trim();
                if (pass.equals(value)) {
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, SettingActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(MainActivity.this, "密码错误", Toast.LENGTH_SHORT).show();
                }
            }
        });
        alert.setNeutralButton("忘记密码", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                getPass();
            }
        });
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });
        alert.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The forgotten-password entry is the only menu item added here.
        menu.add(0, MENU_GET_PASS, 0, "忘记密码");

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case MENU_GET_PASS:
                getPass();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the stored security question; a correct answer leads on to alterPass.
     */
    private void getPass() {
        String question = settings.getString("pass_question", "");
        final String answer = settings.getString("pass_answer", "");

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(question);
        final EditText input = new EditText(this);
        alert.setView(input);
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString().trim();

                // Blank input is rejected before it is compared with the stored answer.
                if (TextUtils.isEmpty(value)) {
                    Toast.makeText(MainActivity.this, "请输入密保答案！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (answer.equals(value)) {
                    alterPass();
                } else {
                    Toast.makeText(MainActivity.this, "密保答案不正确！", Toast.LENGTH_SHORT).show();
                }
            }
        });
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });
        alert.show();
    }

    /**
     * Stores a new password trimmed, to match the trimmed comparison in the password dialogs.
     */
    private void alterPass() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("新密码");
        final EditText input = new EditText(this);
        alert.setView(input);
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String newpass = input.getText().toString();
                if (TextUtils.isEmpty(newpass)) {
                    Toast.makeText(MainActivity.this, "不能为空！", Toast.LENGTH_SHORT).show();
                } else {
                    settings.edit().putString("password", newpass.trim()).commit();
                    Toast.makeText(MainActivity.this, "修改成功！", Toast.LENGTH_SHORT).show();
                }
            }
        });
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });
        alert.show();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.apps_setting:
                settingAlert();
                break;

            case R.id.apps_exit:
                exitAlert();
                break;

            default:
                break;
        }

    }


    class AppHolder {
        public TextView mAppName;
        public ImageView mAppImage;
        public ImageView mAppDelete;
    }

    /**
     * Grid adapter over mApps that reuses cell views through AppHolder and draws edit mode from
     * mShow.
     */
    public class AppsAdapter extends BaseAdapter {

        @Override
        public final int getCount() {
            return mApps.size();
        }

        @Override
        public final Object getItem(int position) {
            return mApps.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // The position doubles as the id, since the list is rebuilt on each reload.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final AppHolder holder;
            final ResolveInfo info;

            if (convertView == null) {
                convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.item_grid_app, null);
                holder = new AppHolder();
                holder.mAppImage = (ImageView) convertView.findViewById(R.id.item_app_image);
                holder.mAppName = (TextView) convertView.findViewById(R.id.item_app_name);
                holder.mAppDelete = (ImageView) convertView.findViewById(R.id.item_app_delete);

                // The tag carries the cell's position, and it is reset when a view is recycled, so
                // the delete click always acts on the app the cell currently shows.
                holder.mAppDelete.setTag(position);
                holder.mAppDelete.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        final int p = (Integer) view.getTag();
                        final ResolveInfo i = mApps.get(p);
                        // Setting the package's value to 0 hides it; loadApps then rebuilds the
                        // list and refreshes the grid.
                        settings.edit().putInt(i.activityInfo.packageName, 0).commit();
                        loadApps();
                    }
                });

                convertView.setTag(holder);

            } else {
                holder = (AppHolder) convertView.getTag();
                holder.mAppDelete.setTag(position);
            }

            // A fresh shake animation is loaded for each cell; fill-after keeps the icon in its
            // final animated state.
            final Animation shake = AnimationUtils.loadAnimation(MainActivity.this, R.anim.shake);
            shake.reset();
            shake.setFillAfter(true);

            // Edit mode shows the delete button and shakes the icon; normal mode hides the button
            // and stops the animation, so recycled cells don't keep the other mode's look.
            if (mShow) {
                holder.mAppDelete.setVisibility(View.VISIBLE);
                holder.mAppImage.setClickable(true);
                holder.mAppImage.startAnimation(shake);
            } else {
                holder.mAppDelete.setVisibility(View.GONE);
                holder.mAppImage.setClickable(false);
                holder.mAppImage.clearAnimation();
            }

            // Label and icon are loaded from the package manager on every bind.
            info = mApps.get(position);
            holder.mAppName.setText(info.loadLabel(getPackageManager()));
            holder.mAppImage.setImageDrawable(info.loadIcon(getPackageManager()));

            return convertView;
        }

    }


}
