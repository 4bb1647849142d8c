/*
 * Sets up process-wide state when the app starts and shuts the whole app down on exit. onCreate
 * logs the display metrics and stores a dot-free version string, an encrypted phone number and
 * device id, and the application context. It then binds the media player and download services
 * through one shared ServiceConnection, whose callbacks fill or clear static references that other
 * code reads through static getters. exit() needs onCreate to have run, since it uses the stored
 * context: it releases the player, stops the player service, cancels notifications, finishes each
 * open screen and then kills the process.
 */
package com.free.cast.listen.one;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.app.integration.app.info.AppInfoEnum;
import com.free.cast.listen.one.object.CloseObject;
import com.free.cast.listen.one.object.IntroBannerApiObject;
import com.free.cast.listen.one.service.DownloadService;
import com.free.cast.listen.one.service.MediaPlayerService;
import com.elrotec.android.security.StringEncrypter;
import com.elrotec.android.util.AndroidUtil;
import com.elrotec.android.util.LogUtil;
import com.calteto.android.freecast.R;

public class AppApplication extends Application {

	public final static String PREFERENCE_NAME = "freecastlisten_preference";

	public final static String CURRENT_MARKET = "GOOGLE";

	public final static String APP_TITLE = "FreeCastListen";

	/**
	 * Holds the package version with every dot removed, set once in onCreate.
	 */
	private static String versionName;

	public final static String FILE_SAVE_FOLDER_ROOT = "RadioPod/download";
	public final static String FILE_SAVE_FOLDER = "/라디오팟 다운로드";

	private static Context appContext;
	private static CloseObject closeObject;
	private static String kukminTvScheduleUrl;
	private static IntroBannerApiObject introBannerApiObject;

	@Override
	public void onCreate() {
		super.onCreate();

		LogUtil.d("=================================================");
		LogUtil.d("=================================================");
		LogUtil.d(" 무료 캐스트 듣기 " + CURRENT_MARKET);
		LogUtil.d("=================================================");
		LogUtil.d("=================================================");

		// The metrics are only logged, and a failure here is caught so that startup still reaches
		// the steps below.
		try {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);

			LogUtil.i("displayMetrics.widthPixels = " + displayMetrics.widthPixels);
			LogUtil.i("displayMetrics.heightPixels = " + displayMetrics.heightPixels);
			LogUtil.i("displayMetrics.densityDpi = " + displayMetrics.densityDpi);
			LogUtil.i("displayMetrics.density = " + displayMetrics.density);
			LogUtil.i("displayMetrics.scaledDensity = " + displayMetrics.scaledDensity);
			LogUtil.i("displayMetrics.xdpi = " + displayMetrics.xdpi);
			LogUtil.i("displayMetrics.ydpi = " + displayMetrics.ydpi);
		} catch (Exception e) {
			LogUtil.e(e);
		}

		// The regex [.] matches a literal dot, not any character, so a version of "1.2.10" becomes
		// "1210".
		versionName = AndroidUtil.getPackageVersion(this).replaceAll("[.]", "");
		LogUtil.d("versionName = " + versionName);

		// Both values are encrypted with the key and IV from string resources; if encryption
		// throws, the fields keep their previous values, which are null in a fresh process, and
		// startup continues.
		try {
			StringEncrypter stringEncrypter = new StringEncrypter(getString(R.string.security_key), getString(R.string.security_iv));
			encryptedPhoneNum = stringEncrypter.encrypt(AndroidUtil.getPhoneNum(this));
			encryptedDeviceId = stringEncrypter.encrypt(AndroidUtil.getDeviceId(this));
		} catch (Exception e) {
			LogUtil.e(e);
		}
		LogUtil.d("encryptedPhoneNum = " + encryptedPhoneNum);
		LogUtil.d("encryptedDeviceId = " + encryptedDeviceId);

		// Stored for static methods such as exit(), which have no context of their own.
		appContext = getApplicationContext();
		LogUtil.d("appContext = " + appContext);

		// Binding is asynchronous, so the static service references stay null until
		// onServiceConnected runs and the getters can return null right after startup.
		startServicePlayer();
		startDownloadService();
	}

	@Override
	public void onTerminate() {
		LogUtil.d();
		super.onTerminate();
	}

	@Override
	public void onLowMemory() {
		LogUtil.d();
		super.onLowMemory();
	}

	public static String getVersionName() {
		return versionName;
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static CloseObject getCloseObject() {
		return closeObject;
	}

	public static void setCloseObject(CloseObject closeObject) {
		AppApplication.closeObject = closeObject;
	}

	private static String encryptedPhoneNum;
	private static String encryptedDeviceId;

	/**
	 * Written only by the serviceConnection callbacks.
	 */
	private static MediaPlayerService mediaPlayerService;

	// Shared connection for both the media player and the download service; the class name tells them apart.
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Runs when a bound service's process goes away; it clears only the reference whose class
		// name matches, so the other service stays usable.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			LogUtil.e("************************************************");
			LogUtil.e("name = " + name);
			if (name.getClassName().equals(MediaPlayerService.class.getName())) {
				mediaPlayerService = null;
			} else if (name.getClassName().equals(DownloadService.class.getName())) {
				downloadService = null;
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LogUtil.e("name = " + name + ", service = " + service);
			LogUtil.d("getClassName = " + name.getClassName());
			LogUtil.d("MediaPlayerService.class.getName() = " + MediaPlayerService.class.getName());
			LogUtil.d("DownloadService.class.getName() = " + DownloadService.class.getName());
			LogUtil.d(name.getClassName().equals(MediaPlayerService.class.getName()));
			LogUtil.d(name.getClassName().equals(DownloadService.class.getName()));
			// A null binder leaves both references unchanged; otherwise the binder is cast to the
			// type that matches the class name, and any other class name is ignored.
			if (service != null) {
				if (name.getClassName().equals(MediaPlayerService.class.getName())) {
					mediaPlayerService = ((MediaPlayerService.MediaPlayerServiceBinder) service).getMediaPlayerService();
				} else if (name.getClassName().equals(DownloadService.class.getName())) {
					downloadService = ((DownloadService.DownloadServiceBinder) service).getDownloadService();
				}
			}
			LogUtil.d("mediaPlayerService = " + mediaPlayerService);
			LogUtil.d("downloadService = " + downloadService);
		}
	};

	private void startServicePlayer() {
		LogUtil.e("serviceConnection = " + serviceConnection);
		Intent intent = new Intent("com.calteto.android.freecast.mediaplayerservice");
		LogUtil.e("intent = " + intent);
		// BIND_AUTO_CREATE creates the service if it is not running. The service is found by this
		// action string, so it has to match what the service declares.
		boolean result = getApplicationContext().bindService(new Intent("com.calteto.android.freecast.mediaplayerservice"), serviceConnection, BIND_AUTO_CREATE);
		LogUtil.e("service result = " + result);
	}

	/**
	 * Any Throwable is caught and logged so that exit() goes on with the rest of its cleanup.
	 */
	private static void stopServicePlayer(Context applicationContext) {
		try {
			applicationContext.getApplicationContext().stopService(new Intent("com.calteto.android.freecast.mediaplayerservice"));
		} catch (Throwable e) {
			LogUtil.e(e);
		}
	}

	public static MediaPlayerService getMediaPlayerService() {
		return mediaPlayerService;
	}

	private static DownloadService downloadService;

	/**
	 * Follows the same pattern as startServicePlayer and shares serviceConnection, so both
	 * bindings report to one set of callbacks.
	 */
	private void startDownloadService() {
		LogUtil.e("serviceConnection = " + serviceConnection);
		Intent intent = new Intent("com.calteto.android.freecast.downloadservice");
		LogUtil.e("intent = " + intent);
		boolean result = getApplicationContext().bindService(new Intent("com.calteto.android.freecast.downloadservice"), serviceConnection, BIND_AUTO_CREATE);
		LogUtil.e("service result = " + result);
	}

	private static void stopDownloadService(Context applicationContext) {
		applicationContext.getApplicationContext().stopService(new Intent("com.calteto.android.freecast.downloadservice"));
	}

	public static void exit() {
		LogUtil.dLine();
		LogUtil.d("무료캐스트듣기");
		LogUtil.dLine();

		// savePlayTime runs before release so the position is read while the player still exists;
		// if the service has not connected yet, the null getter makes this throw, and the error is
		// logged and skipped.
		try {
			getMediaPlayerService().savePlayTime();
			getMediaPlayerService().getMediaPlayer().release();
		} catch (Exception e) {
			LogUtil.e("mediaPlayer release exception = " + e);
		}

		stopServicePlayer(appContext);

		// Each notification is cancelled in its own try so that one failure does not stop the
		// others; cancelAll further down removes anything left.
		try {
			((NotificationManager) appContext.getSystemService(NOTIFICATION_SERVICE)).cancel(MediaPlayerService.NOTIFICATION_ID);
		} catch (Exception e) {
			LogUtil.e("notification cancel exception = " + e);
		}
		try {
			((NotificationManager) appContext.getSystemService(NOTIFICATION_SERVICE)).cancel(DownloadService.NOTIFICATION_DOWNLOADING_ID);
		} catch (Exception e) {
			LogUtil.e("notification cancel exception = " + e);
		}

		try {
			((NotificationManager) appContext.getSystemService(NOTIFICATION_SERVICE)).cancel(DownloadService.NOTIFICATION_COMPLETION_ID);
		} catch (Exception e) {
			LogUtil.e("notification cancel exception = " + e);
		}

		LogUtil.taskStack(appContext);

		// Each screen keeps a static reference to its running instance; every non-null one is
		// finished inside its own try so that one failure does not block the rest.
		LogUtil.e("BroadCastActivity.getInstance() = " + BroadCastActivity.getInstance());
		if (BroadCastActivity.getInstance() != null) {
			try {
				BroadCastActivity.getInstance().finish();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}

		LogUtil.e("IntroActivity.getInstance() = " + IntroActivity.getInstance());
		if (IntroActivity.getInstance() != null) {
			try {
				IntroActivity.getInstance().finish();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}

		LogUtil.e("CastActivity.getInstance() = " + CastActivity.getInstance());
		if (CastActivity.getInstance() != null) {
			try {
				CastActivity.getInstance().finish();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}

		LogUtil.e("MyCastActivity.getInstance() = " + MyCastActivity.instance);
		if (MyCastActivity.instance != null) {
			try {
				MyCastActivity.instance.finish();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}

		LogUtil.e("Hot100Activity.instance = " + Hot100Activity.instance);
		if (Hot100Activity.instance != null) {
			try {
				Hot100Activity.instance.finish();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}

		LogUtil.e("MenuTabActivity.getInstance() = " + MenuTabActivity.getInstance());
		if (MenuTabActivity.getInstance() != null) {
			try {
				MenuTabActivity.getInstance().finish();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}

		if (ReservationTerminateActivity.getInstance() != null) {
			try {
				ReservationTerminateActivity.getInstance().finish();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}

		((NotificationManager) getAppContext().getSystemService(NOTIFICATION_SERVICE)).cancelAll();

		// Cached banner and app info are dropped before the process ends.
		introBannerApiObject = null;
		AppInfoEnum.INSTANCE.setAppInfoObject(null);

		LogUtil.d("프로세스 아이디로 앱 종료.");
		try {
			// Killing the process ends everything, including both services, right after the
			// finish() requests above without waiting for them to complete.
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (Exception e) {
			LogUtil.e("kill Process exception = " + e);
		}
	}

	/**
	 * Plain static holders with no other writer in this class; their values last only as long as
	 * the process.
	 */
	public static String getKukminTvScheduleUrl() {
		return kukminTvScheduleUrl;
	}

	public static void setKukminTvScheduleUrl(String kukminTvScheduleUrl) {
		AppApplication.kukminTvScheduleUrl = kukminTvScheduleUrl;
	}

	public static IntroBannerApiObject getIntroBannerApiObject() {
		return introBannerApiObject;
	}

	public static void setIntroBannerApiObject(IntroBannerApiObject introBannerApiObject) {
		AppApplication.introBannerApiObject = introBannerApiObject;
	}

	public static DownloadService getDownloadService() {
		return downloadService;
	}
}
