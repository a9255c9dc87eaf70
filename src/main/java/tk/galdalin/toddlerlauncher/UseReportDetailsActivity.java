/*
 * Shows the app-use records of one use list, chosen by the "uselistid" extra in the launching
 * intent. onCreate builds the views and makes the back image close the activity. onStart loads the
 * list through DatabaseManager and attaches a new AppsAdapter. The adapter reads the activity's
 * shared `list` field. For each row it formats the start and end times and the minutes used, and
 * asks PackageManager for the app's label and icon.
 */
package tk.galdalin.toddlerlauncher;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import tk.galdalin.toddlerlauncher.db.DatabaseManager;
import tk.galdalin.toddlerlauncher.model.UseInfo;
import tk.galdalin.toddlerlauncher.model.UseList;

public class UseReportDetailsActivity extends Activity {
	/**
	 * Filled in onCreate; onStart and the adapter rely on it being set by then.
	 */
	private ListView mListView;
	private List<UseInfo> list;
	private PackageManager pm;
	private Drawable appIcon;
	/**
	 * Replaced on every onStart, so it always holds the latest database copy while the activity is
	 * visible.
	 */
	private UseList mUseList;
	private ImageView mBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_use_report);
		mListView = (ListView) findViewById(R.id.use_report_list);
		pm = getPackageManager();
		mBack=(ImageView) findViewById(R.id.report_back);
		mBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Read on each start rather than in onCreate, so coming back to this screen reloads the
		// records from the database instead of showing a stale copy.
		final int useListId=getIntent().getExtras().getInt("uselistid");
		mUseList=DatabaseManager.getInstance(this).getUseListWithId(useListId);
		Log.i("UseList", "useList="+mUseList+" useListId="+useListId);
		setupListView(useListId);
	}

	/**
	 * An end time of 0 marks a run that has not finished, so it gets the placeholder text. Any
	 * other value is formatted as a 24-hour time of day in the device's time zone, with the date
	 * dropped; 2:05:09 pm shows as "14:05:09".
	 */
	private String convertTime(long time) {
		if (time == 0)
			return "运行中。。。";
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		Date date = new Date(time);
		return sdf.format(date);
	};

	/**
	 * The adapter indexes `list` directly and keeps no copy of its own, so the field must be
	 * assigned before the adapter is attached.
	 */
	private void setupListView(int id) {
		list = mUseList.getuseInfos();
		AppsAdapter adapter = new AppsAdapter();
		mListView.setAdapter(adapter);
	}

	/**
	 * Each row is the UseInfo at the same index in `list`. An item's id is simply its position.
	 */
	public class AppsAdapter extends BaseAdapter {
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final UseInfo useInfo = list.get(position);
			AppHolder holder;

			// Views are inflated and looked up only for a new row. A recycled row gets its holder
			// back from the view's tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(UseReportDetailsActivity.this).inflate(R.layout.item_report, null);
				holder = new AppHolder();
				holder.mAppImage = (ImageView) convertView.findViewById(R.id.report_icon);
				holder.mAppName = (TextView) convertView.findViewById(R.id.report_app_name);
				holder.mStartEnd = (TextView) convertView.findViewById(R.id.report_start_end);
				holder.mUseTime = (TextView) convertView.findViewById(R.id.report_total_time);
				convertView.setTag(holder);
			} else {
				holder = (AppHolder) convertView.getTag();
			}

			final String packageName = useInfo.getPackageName();
			// Integer division truncates to whole minutes, e.g. 150000 ms gives 2. A run still
			// going (end 0) counts up to now.
			int usetime=(int)(((useInfo.getEnd()==0?System.currentTimeMillis():useInfo.getEnd())-useInfo.getStart())/60000);
			String startend=convertTime(useInfo.getStart())+" 到  "+convertTime(useInfo.getEnd());
			// The times are shown even for an app that is gone, so a recycled row keeps none of another's.
			holder.mStartEnd.setText(startend);
			holder.mUseTime.setText("总共运行"+usetime+"分钟");
			// If the package is no longer installed, the row falls back to the raw package name
			// and clears the icon, so a recycled row does not keep another app's icon.
			try {
				ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
				holder.mAppName.setText(pm.getApplicationLabel(info));
				holder.mAppImage.setImageDrawable(pm.getApplicationIcon(packageName));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				holder.mAppName.setText(packageName);
				holder.mAppImage.setImageDrawable(null);
			}
			
			return convertView;

		}

		@Override
		public final int getCount() {
			return list.size();
		}

		@Override
		public final Object getItem(final int position) {
			return list.get(position);
		}

		@Override
		public final long getItemId(final int position) {
			return position;
		}
	}

	/**
	 * Caches the four child views of one inflated row, so getView skips findViewById when the row
	 * is reused.
	 */
	class AppHolder {
		public ImageView mAppImage;
		public TextView mAppName;
		public TextView mUseTime;
		public TextView mStartEnd;

	}
	
	@Override
	public void onAttachedToWindow() {
        // The window is already added here, and Android 4.0 and later throw when its type changes,
        // so only older versions take it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);//系统提示类型,重要
        super.onAttachedToWindow();
    }
}
