/*
 * Lets the user choose which installed launcher apps are enabled and download apps from a remote
 * list, in two tabs that share one ListView. isLocalApps decides whether the adapter shows mApps,
 * the MAIN/LAUNCHER activities from PackageManager, or listBean, parsed from the JSON answer of
 * Config.APP_URL. Ticking a local app stores 1 or 0 under its package name in the CONFIG_FILE_NAME
 * preferences. On the shop tab a tap starts a Downloader plus a thread that posts progress once a
 * second to the adapter's Handler. At 100 that Handler opens the package installer and clears the
 * row's isInstall flag, which ends the polling; a FAILED download callback clears the flag too.
 */
package tk.galdalin.toddlerlauncher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.h3c.DownloadEngine.DownloadEngineCallback;
import com.h3c.DownloadEngine.Downloader;
import com.h3c.DownloadEngine.common.DownloaderErrorException;
import com.h3c.DownloadEngine.entity.DownloadBean;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DownloadEngineCallback so that every Downloader started from a shop row reports its
 * status back to this activity.
 */
public class AddAppsActivity extends Activity implements DownloadEngineCallback {

    private ListView mListView;
    private AppsAdapter mAppsAdapter;
    /**
     * Replaced by a new list on each loadApps call; the adapter reads the field each time, so it
     * sees the new list.
     */
    private List<ResolveInfo> mApps;
    private Button btn_finish;
    private Button btn_back;
    private Button local;
    private Button shop;
    /**
     * CONFIG_FILE_NAME preferences: a 0/1 selection int per package name, plus IS_FIRST.
     */
    private SharedPreferences settings;
    /**
     * True shows the installed apps, false the download list; getCount, getItem and getView read
     * it on every call.
     */
    private boolean isLocalApps = true;//控制标签
    /**
     * CONFIG_FILE preferences, used here only for IS_SET.
     */
    private SharedPreferences sp;
    /**
     * Null until the app-list answer is parsed; getCount treats null as zero rows.
     */
    private List<DownloadBean> listBean;
    // The client holds its answer handler only weakly, so the activity keeps it until the answer comes.
    private AsyncHttpResponseHandler appListHandler;
    // Read by the progress threads, and shared by the adapters of both tabs.
    private final Map<String, Boolean> isInstall = new ConcurrentHashMap<String, Boolean>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_add_apps);
        // The views must be looked up before setListener attaches listeners to them and before
        // initView sets the adapter.
        findViewById();
        setListener();
        initView();
    }

    private void findViewById() {
        local = (Button) findViewById(R.id.local_app);
        shop = (Button) findViewById(R.id.shop_app);
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_finish = (Button) findViewById(R.id.btn_finish);
        mListView = (ListView) findViewById(R.id.add_apps_list);
    }

    private void setListener() {
        local.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLocalApps == false) {
                    isLocalApps = true;
                    local.setBackgroundResource(R.drawable.bottomtabbutton_leftred);
                    shop.setBackgroundResource(R.drawable.bottomtabbutton_rightwhite);
                    // A new adapter makes the ListView lay the rows out again, so views recycled
                    // from the other tab are rebound in the new mode.
                    mAppsAdapter = new AppsAdapter(AddAppsActivity.this);
                    mListView.setAdapter(mAppsAdapter);
                    mAppsAdapter.notifyDataSetChanged();
                }

            }
        });
        shop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLocalApps == true) {
                    isLocalApps = false;
                    local.setBackgroundResource(R.drawable.bottomtabbutton_leftwhite);
                    shop.setBackgroundResource(R.drawable.bottomtabbutton_rightred);
                    mAppsAdapter = new AppsAdapter(AddAppsActivity.this);
                    mListView.setAdapter(mAppsAdapter);
                    mAppsAdapter.notifyDataSetChanged();
                }
            }
        });
        btn_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btn_finish.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddAppsActivity.this, MainActivity.class);
                // Writing false records that setup is done; on later visits initView hides this
                // button and shows the back button instead.
                sp.edit().putBoolean(Config.IS_SET, false).commit();
                startActivity(intent);
                finish();
            }
        });
    }

    private void initView() {

        settings = getSharedPreferences(Config.CONFIG_FILE_NAME, Context.MODE_PRIVATE);
        sp = getSharedPreferences(Config.CONFIG_FILE, Context.MODE_PRIVATE);
        // When IS_SET is missing or true, the buttons keep the visibility the layout gives them.
        boolean isSet = sp.getBoolean(Config.IS_SET, true);

        if (!isSet) {
            btn_finish.setVisibility(View.GONE);
            btn_back.setVisibility(View.VISIBLE);
        }

        // mApps must exist before the adapter is attached, because getCount reads its size.
        mApps = new ArrayList<ResolveInfo>();
        mAppsAdapter = new AppsAdapter(this);
        mListView.setAdapter(mAppsAdapter);
        // getAppList only starts the request; this catch covers errors raised while starting it,
        // while a failed answer goes to onFailure instead.
        try {
            getAppList();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "网络出了点问题，重试打开一下页面哟", Toast.LENGTH_SHORT).show();
        }
        loadApps();
    }

    @Override
    protected void onResume() {
        loadApps();
        super.onResume();
    }

    private void getAppList() {
        String baseurl = Config.APP_URL;
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(baseurl, appListHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                Toast.makeText(AddAppsActivity.this, "网络出了点问题，重试打开一下页面哟", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String json) {
                super.onSuccess(json);
                try {
                    // Expected shape: an object whose "data" object has a "data" string that
                    // itself holds a JSON array, so the array is parsed a second time. A missing
                    // key throws JSONException, which ends the loop before notifyDataSetChanged is
                    // reached.
                    JSONObject result = new JSONObject(json);
                    JSONObject info = result.getJSONObject("data");
                    String rightInfo = info.getString("data");
                    JSONArray array = new JSONArray(rightInfo);
                    listBean = new ArrayList<DownloadBean>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject appObject = array.getJSONObject(i);
                        // Entries are dropped when their app_name equals the fixed name, or when
                        // APK_SAVE + app_name + ".apk" resolves outside APK_SAVE, as a name
                        // containing "../" would.
                        if (appObject.getString("app_name").equals("儿童模式")) {
                            continue;
                        } else if (!isInsideApkFolder(Config.APK_SAVE + appObject.getString("app_name") + ".apk")) {
                            continue;
                        } else {
                            DownloadBean bean = new DownloadBean();
                            bean.iconUrl = appObject.getString("app_icon");
                            bean.fileName = appObject.getString("app_name");
                            bean.packageName = appObject.getString("app_packpage");
                            bean.url = appObject.getString("downurl");
                            bean.title = appObject.getString("app_description");
                            bean.fileId = appObject.getString("app_id");
                            // install() rebuilds this same path from fileName, so the installer
                            // opens the file that was saved here.
                            bean.savePath = Config.APK_SAVE + appObject.getString("app_name") + ".apk";
                            listBean.add(bean);
                        }
                    }
                    mAppsAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStart() {
                super.onStart();
            }
        });
    }

    /**
     * Compares canonical paths, so ".." parts and symbolic links are resolved before the check.
     * The separator is appended so that a sibling folder such as "/sdcard2" does not pass as
     * inside "/sdcard". Example: with base "/storage/emulated/0/" and name "a/../../b", the path
     * resolves to "/storage/emulated/b.apk" and the method returns false. Any IOException also
     * gives false.
     */
    private static boolean isInsideApkFolder(String path) {
        try {
            String base = new File(Config.APK_SAVE).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Called from initView and again from onResume, so apps installed or removed while the
     * activity was away show up on return.
     */
    private void loadApps() {
        mApps.clear();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Lists every activity that answers a MAIN intent in the LAUNCHER category; the result
        // replaces the list, it does not add to it.
        mApps = getPackageManager().queryIntentActivities(mainIntent, 0);
        mAppsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttachedToWindow() {
        // The window is already added here, and Android 4.0 and later throw when its type changes,
        // so only older versions take it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        super.onAttachedToWindow();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the first back press (IS_FIRST missing or true) the flag is stored as false and
        // MainActivity is opened without finishing; on later presses the activity finishes.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            boolean isFirst = settings.getBoolean(Config.IS_FIRST, true);
            if (isFirst) {
                settings.edit().putBoolean(Config.IS_FIRST, false).commit();
                Intent intent = new Intent();
                intent.setClass(this, MainActivity.class);
                startActivity(intent);
            } else {
                this.finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Holds the views of both halves of a row; each row layout contains a local_view and a
     * shop_view, and getView shows only one of them.
     */
    class AppHolder {
        public ImageView mAppImage;
        public TextView mAppName;
        public CheckBox mCheck;
        public ImageView app_logo;
        public ImageView app_download;
        public TextView app_title;
        public TextView app_info;
        public TextView text;
        View local_view;
        View shop_view;
    }


    @Override
    public void callbackWhenDownloadTaskListener(int i, DownloadBean downloadBean, String s) {
        // A failed download never reaches 100, so this ends its progress checks.
        if (i == Downloader.FAILED) {
            isInstall.put(downloadBean.fileId, false);
        }
    }

    /**
     * Reads isLocalApps on every call to choose the row count and content; a new instance, with
     * its own Handler, is made on each tab switch.
     */
    public class AppsAdapter extends BaseAdapter {

        private Context mContext;
        private DisplayImageOptions options;
        private ImageLoader imageLoader = ImageLoader.getInstance();
        Boolean flag = true;

        /**
         * Built while the adapter is constructed on the main thread, so handleMessage runs on the
         * UI thread; msg.what is the list position and msg.obj the progress percent.
         */
        private Handler mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                int position = msg.what;
                // getChildAt counts only the visible children, so the first visible position is
                // subtracted: position 7 with first visible 5 gives child 2.
                int visiblePos = mListView.getFirstVisiblePosition();
                View view = mListView.getChildAt(position - visiblePos);
                // No row while it is off screen: the install still starts, only the row is not shown.
                AppHolder holder = view == null ? null : (AppHolder) view.getTag();
                // At 100, a true flag means the install has not started yet; setting it false both
                // stops a second install and ends the poll loop.
                if ((Integer) msg.obj == 100) {
                    if (isInstall.get(listBean.get(position).fileId)) {
                        install(listBean.get(position).fileName);
                        isInstall.put(listBean.get(position).fileId, false);
                        if (holder != null) {
                            holder.app_download.setImageResource(R.drawable.btn_state_open);
                            holder.text.setText("已安裝");
                        }
                    }
                } else if (holder != null) {
                    // Shows the progress as text, for example "42%".
                    holder.text.setText(msg.obj + "%");
                }
            }

        };

        public AppsAdapter(Context context) {
            this.mContext = context;
            options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
        }

        @Override
        public final int getCount() {
            // Before the app list arrives listBean is null, so the shop tab shows zero rows.
            return isLocalApps ? mApps.size() : (listBean == null ? 0 : listBean.size());
        }

        @Override
        public final Object getItem(int position) {
            return isLocalApps ? mApps.get(position) : listBean.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Null on the shop tab; it is read only inside the isLocalApps branch.
            final ResolveInfo info = isLocalApps ? mApps.get(position) : null;
            final AppHolder holder;


            if (convertView == null) {

                convertView = LayoutInflater.from(AddAppsActivity.this).inflate(R.layout.layout_apps_items, null);

                holder = new AppHolder();

                holder.shop_view = convertView.findViewById(R.id.shop_view);
                holder.app_logo = (ImageView) holder.shop_view.findViewById(R.id.app_logo);
                holder.app_title = (TextView) holder.shop_view.findViewById(R.id.app_title);
                holder.app_info = (TextView) holder.shop_view.findViewById(R.id.app_info);
                holder.app_download = (ImageView) holder.shop_view.findViewById(R.id.app_download);
                holder.text = (TextView) holder.shop_view.findViewById(R.id.txt);

                holder.local_view = convertView.findViewById(R.id.local_view);
                holder.mAppImage = (ImageView) holder.local_view.findViewById(R.id.item_list_app_image);
                holder.mAppName = (TextView) holder.local_view.findViewById(R.id.item_list_app_name);
                holder.mCheck = (CheckBox) holder.local_view.findViewById(R.id.item_list_app_checkbox);
                // The tag carries the row position to the checkbox listener, which reads it back
                // instead of capturing it.
                holder.mCheck.setTag(position);

                convertView.setTag(holder);
            } else {
                holder = (AppHolder) convertView.getTag();
                // Refreshed on reuse so that the listener acts on the row this view now shows, not
                // the one it was inflated for.
                holder.mCheck.setTag(position);
            }
            if (isLocalApps) {
                holder.local_view.setVisibility(View.VISIBLE);
                holder.shop_view.setVisibility(View.GONE);
                String packagename = info.activityInfo.packageName;
                // 0 means unchecked and 1 checked; setChecked runs before the new listener is set,
                // so a recycled row's earlier listener fires, but it reads the tag already updated
                // above and writes back the value just read.
                int t = settings.getInt(packagename, 0);
                if (t == 0) {
                    holder.mCheck.setChecked(false);
                } else if (t == 1) {
                    holder.mCheck.setChecked(true);
                }
                holder.mAppName.setText(info.loadLabel(getPackageManager()));
                holder.mAppImage.setImageDrawable(info.loadIcon(getPackageManager()));
                holder.mCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        int position = (Integer) buttonView.getTag();
                        ResolveInfo info = mApps.get(position);
                        if (isChecked) {
                            settings.edit().putInt(info.activityInfo.packageName, 1).commit();
                        } else {
                            settings.edit().putInt(info.activityInfo.packageName, 0).commit();
                        }
                    }
                });
            } else {
                holder.local_view.setVisibility(View.GONE);
                holder.shop_view.setVisibility(View.VISIBLE);
                if (listBean != null) {
                    final DownloadBean item = listBean.get(position);
                    holder.app_title.setText(item.fileName);
                    holder.app_info.setText(item.title);
                    imageLoader.displayImage(item.iconUrl, holder.app_logo, options);
                    // Each bind sets this row's flag to true; the poll thread loops while it stays
                    // true, and the handler or the failure callback sets it false.
                    isInstall.put(item.fileId, true);
                    // An installed package gets a disabled button with the "open" image, and no
                    // click listener is attached in this branch.
                    if (checkAPP(mContext, item.packageName)) {
                        holder.text.setText("已安裝");
                        holder.app_download.setEnabled(false);
                        holder.app_download.setImageResource(R.drawable.btn_state_open);
                    } else {
                        holder.text.setText("安裝");
                        holder.app_download.setEnabled(true);
                        holder.app_download.setImageResource(R.drawable.btn_state_download);
                        final AppHolder itemHolder = holder;
                        holder.app_download.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Disabled at once so that a second tap cannot start another
                                // download for this row.
                                itemHolder.app_download.setEnabled(false);
                                try {
                                    // If the Downloader throws DownloaderErrorException, the
                                    // button stays disabled and no poll thread starts.
                                    final Downloader downloader = new Downloader(item, AddAppsActivity.this, AddAppsActivity.this);
                                    downloader.startDownloader();
                                    itemHolder.app_download.setImageResource(R.drawable.btn_state_resume);
                                    // Poll the download progress once a second until the install is started or the download fails
                                    new Thread(new Runnable() {

                                        @Override
                                        public void run() {
                                            while (isInstall.get(listBean.get(position).fileId)) {
                                                int nowP = downloader.getProgress();
                                                Message msg = mHandler.obtainMessage();
                                                // The position lets the handler find both the
                                                // visible row and its bean in listBean.
                                                msg.what = position;
                                                msg.obj = nowP;
                                                mHandler.sendMessage(msg);
                                                try {
                                                    Thread.sleep(1000);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }).start();
                                } catch (DownloaderErrorException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
            return convertView;
        }

        /**
         * Returns false for a null or empty name without asking PackageManager.
         * GET_UNINSTALLED_PACKAGES also matches packages that were uninstalled but kept their
         * data; any other package gives NameNotFoundException and false.
         */
        public boolean checkAPP(Context context, String packageName) {
            boolean installed = false;
            if (packageName == null || "".equals(packageName))
                return installed;
            try {
                context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }
            return installed;
        }

        /**
         * Builds the same path as the bean's savePath and returns without doing anything when that
         * path falls outside APK_SAVE. Otherwise it sends ACTION_VIEW with the package-archive
         * MIME type, which opens the system installer.
         */
        private void install(String name) {
            String destPath = Config.APK_SAVE + name + ".apk";
            if (!isInsideApkFolder(destPath)) {
                return;
            }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(destPath)),
                        "application/vnd.android.package-archive");
                startActivity(intent);
        }
    }
}
