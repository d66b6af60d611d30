package com.daltezo;

import android.app.Activity;
import android.app.Application;

import com.model.CacheHandler;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalratec.utils.ReadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: keeps the list of open screens (so logout and exit can close them all) and
 * sets up, once, what the whole app uses: the image loader and the context ReadUtils works with.
 */
public class EBookApplication extends Application {

	private List<Activity> mActivityList = new ArrayList<Activity>();

	public EBookApplication() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ReadUtils.init(this);
		initImageLoader();
	}

	/**
	 * Images are cached on disk in CacheHandler's image folder, the one Settings measures and clears.
	 */
	private void initImageLoader() {
		if (ImageLoader.getInstance().isInited()) {
			return;
		}
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.diskCache(new UnlimitedDiskCache(CacheHandler.getInstance().getImageCacheDir(this)))
				.defaultDisplayImageOptions(options)
				.build();
		ImageLoader.getInstance().init(config);
	}

	public void addActivity(Activity activity) {
		if (!mActivityList.contains(activity)) {
			mActivityList.add(activity);
		}
	}

	public void removeActivity(Activity activity) {
		mActivityList.remove(activity);
	}

	/**
	 * Finishes and forgets every open screen of the class with this canonical name.
	 */
	public void removeActivityByName(String canonicalName) {
		for (Activity activity : new ArrayList<Activity>(mActivityList)) {
			if (activity.getClass().getCanonicalName().equals(canonicalName)) {
				mActivityList.remove(activity);
				activity.finish();
			}
		}
	}

	/**
	 * Finishes every open screen. The list is emptied first, as the screens remove themselves
	 * again in onDestroy.
	 */
	public void finishActivityList() {
		List<Activity> activities = new ArrayList<Activity>(mActivityList);
		mActivityList.clear();
		for (Activity activity : activities) {
			activity.finish();
		}
	}
}
