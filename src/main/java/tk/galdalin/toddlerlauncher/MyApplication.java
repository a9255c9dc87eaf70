/*
 * Sets up the process-wide Universal Image Loader singleton once, at application start, so later
 * code can load images through ImageLoader.getInstance() with a shared memory and disk cache. It
 * also holds two public lists of ResolveInfo that start empty and that any component reaching this
 * Application object can fill and read.
 */
package tk.galdalin.toddlerlauncher;

import android.app.Application;
import android.content.pm.ResolveInfo;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

	public List<ResolveInfo> localApps = new ArrayList<ResolveInfo>();
	public List<ResolveInfo> shopApps = new ArrayList<ResolveInfo>();

	@Override
	public void onCreate() {
		super.onCreate();
		initImgLoader();
	}

	/**
	 * The disk cache sits in an app-owned directory with MD5 file names, and up to 10 download
	 * threads run below normal priority. Downloads time out after 5 s to connect or 20 s to read.
	 */
	private void initImgLoader() {
		File cacheDir = StorageUtils.getOwnCacheDirectory(
				getApplicationContext(), "ErTong/Cache");
		ImageLoader imageLoader = ImageLoader.getInstance();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.memoryCacheExtraOptions(480, 800)
				.threadPoolSize(10) // 线程池内加载的数量
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.discCache(new UnlimitedDiscCache(cacheDir))// 自定义缓存路径
				.discCacheFileNameGenerator(new Md5FileNameGenerator()) // 缓存的文件名
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.imageDownloader(
						new BaseImageDownloader(getApplicationContext(), 5 * 1000,
								20 * 1000)) // connectTimeout
																	// (5 s),
																	// readTimeout
																	// (20 s)超时时间
				.build();
		// Init runs here in onCreate, so it happens before any activity uses the loader.
		imageLoader.init(config);
	}

}
