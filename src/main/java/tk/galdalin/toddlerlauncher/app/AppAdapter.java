/*
 * Binds a list of AppModel entries to grid cells that each show an app name and an icon. The icon
 * is fetched asynchronously by Universal Image Loader from the model's icon URL. While it loads,
 * or when the URI is empty, the logo drawable is shown. When loading fails, the reason is logged
 * and the logo is set explicitly. Rows are recycled through a view holder kept in each view's tag.
 */
package tk.galdalin.toddlerlauncher.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

import tk.galdalin.toddlerlauncher.R;

public class AppAdapter extends BaseAdapter {

	private static final String TAG = "AppAdapter";
	private Context mContext;
	private List<AppModel> mAppModelList;
	/**
	 * Built once in the constructor and shared by every row. Images are cached both in memory and
	 * on disk, so scrolling back to a cell avoids a second download.
	 */
	private DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	public AppAdapter(Context context, List<AppModel> appModelList) {
		this.mContext = context;
		this.mAppModelList = appModelList;
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.logo).showImageForEmptyUri(R.drawable.logo)
				.cacheInMemory().cacheOnDisc().build();
	}

	@Override
	public int getCount() {
		return mAppModelList.size();
	}

	@Override
	public Object getItem(int position) {
		return mAppModelList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppHolder holder = null;
		AppModel model = mAppModelList.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_grid_app, null);
			holder = new AppHolder();
			holder.mAppImage = (ImageView) convertView.findViewById(R.id.item_app_image);
			holder.mAppName = (TextView) convertView.findViewById(R.id.item_app_name);
			convertView.setTag(holder);

		} else {
			holder = (AppHolder) convertView.getTag();
		}

		if (model != null) {
			holder.mAppName.setText(model.getAppName());
			// A final copy is needed because `holder` is assigned in two branches and so can't be
			// captured by the anonymous listener.
			final AppHolder holderRef = holder;
			imageLoader.displayImage(model.getAppIconUrl(), holder.mAppImage, options, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					String message = null;
					// Only three failure types get a text. Any other type leaves `message` null,
					// and the log then reads "onLoadingFailed null".
					switch (failReason.getType()) {
					case IO_ERROR:
						message = "Input/Output error";
						break;
					case OUT_OF_MEMORY:
						message = "Out Of Memory error";
						break;
					case UNKNOWN:
						message = "Unknown error";
						break;
					}
					Log.i(TAG, "onLoadingFailed " + message);
					// The logo is set explicitly because the stub image only covers the loading
					// period and empty URIs, not failed loads.
					holderRef.mAppImage.setImageResource(R.drawable.logo);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}
			});
		}

		return convertView;
	}

	class AppHolder {
		public ImageView mAppImage;
		public TextView mAppName;
	}

}
