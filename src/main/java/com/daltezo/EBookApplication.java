package com.daltezo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.model.CacheHandler;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.zalratec.utils.ReadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: keeps the list of open screens (so logout and exit can close them all) and
 * sets up, once, what the whole app uses: the image loader, the context ReadUtils works with and
 * Umeng push.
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
		initPush();
	}

	/**
	 * Umeng push: the device token is kept for DataLoader's requests; a tapped notification's custom
	 * text (an openItem:// link) is kept for MainActivity, which opens it, and the app is opened from
	 * its launcher activity.
	 */
	private void initPush() {
		PushAgent pushAgent = PushAgent.getInstance(this);
		pushAgent.register(new IUmengRegisterCallback() {
			@Override
			public void onSuccess(String deviceToken) {
				CacheHandler.getInstance().savePushToken(EBookApplication.this, deviceToken);
			}

			@Override
			public void onFailure(String s, String s1) {
			}
		});
		pushAgent.setNotificationClickHandler(new UmengNotificationClickHandler() {
			@Override
			public void dealWithCustomAction(Context context, UMessage msg) {
				CacheHandler.getInstance().saveUMPushMessage(context, msg.custom);
				Intent intent = new Intent(context, StartupActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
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
