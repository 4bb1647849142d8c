/*
 * Robolectric tests that drive IntroActivity through its start-up jobs: the UV log and first-run
 * episode reset, the banner list and its taps, the one-time download move and the dialogs after
 * it, the way into the main tabs, and the Back-key exit. The @Before method clears the static
 * server caches, so each test starts as a new process would. startIntro builds the activity and
 * waits on the inherited awaitServices. awaitBanners then waits until the banner list is filled
 * and no progress dialog is showing. Log checks mark a position with logSeq and search only what
 * was logged after it. breakAnswers hooks the shared AQuery HTTP client and rewrites chosen answer
 * bodies, so a test can feed the screen a broken reply.
 */
package com.free.cast.listen.one;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.app.integration.app.info.AppInfoEnum;
import com.app.integration.app.info.IntroAlertDialog;
import com.calteto.android.freecast.R;
import com.free.cast.listen.one.object.BannerObject;
import com.free.cast.listen.one.object.CastObject;
import com.free.cast.listen.one.object.DownloadCastArrayList;
import com.free.cast.listen.one.object.util.DownloadCastArrayListUtil;
import com.free.cast.listen.one.object.util.EpisodeArrayListUtil;
import com.free.cast.listen.one.object.util.LastViewCastArrayListUtil;
import com.free.cast.listen.one.service.DownloadService;
import com.elrotec.android.security.StringEncrypter;
import com.elrotec.android.util.DateUtil;
import com.elrotec.android.util.StringUtils;
import com.androidquery.callback.AbstractAjaxCallback;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.UnaryOperator;

/**
 * The intro screen from the app's start: logs, banners, the one-time jobs after them, the notices,
 * the way into the main tabs and the way out.
 */
public class IntroTest extends HostTest {

	/**
	 * The same Application the activity under test uses, so preferences, the package manager and
	 * the connectivity shadow set here are the ones the app reads.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Each method starts as a fresh process would: nothing cached from the server yet. */
	@Before
	public void freshProcess() {
		// Both static caches are nulled, so the intro fetches the app info and the banners again
		// instead of reusing an earlier test's answers.
		AppApplication.setIntroBannerApiObject(null);
		AppInfoEnum.INSTANCE.setAppInfoObject(null);
		// Without this, a kill recorded by an earlier test would make the wasKilled checks pass
		// too early.
		ShadowProcess.clearKilledProcesses();
	}

	private IntroActivity startIntro() {
		// setup() runs create, start and resume before the wait, so any requests the activity
		// sends on create are already on their way.
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		awaitServices();
		return intro;
	}

	/** Waits until the banner list is shown and what follows it (the rename task) is done. */
	private static ListView awaitBanners(IntroActivity intro) {
		ListView list = intro.findViewById(R.id.intro_listview);
		// The list counts as ready only when it has an adapter and the latest dialog is not a
		// showing ProgressDialog. That dialog belongs to the file-move step, so the wait also
		// covers that step.
		await("intro banners", () -> list.getAdapter() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		return list;
	}

	private static AlertDialog latestDialog() {
		// The cast fails if the latest dialog is not an AlertDialog. Callers check for null,
		// because the result is null while no dialog has been shown yet.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a dialog button; the dialog hands the press to its listener through the main looper. */
	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// The listener runs from the main looper, so without this idle the click's effects would
		// not be visible to the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The real network is captured once, before the first switch to offline, so that
		// setOnline(true) has something to restore. JUnit 4 makes a new instance for each test, so
		// this starts as null in every test.
		if (network == null) {
			network = cm.getActiveNetworkInfo();
		}
		// A null active network is how offline is simulated for every connectivity check the app
		// makes.
		shadowOf(cm).setActiveNetworkInfo(online ? network : null);
	}

	private NetworkInfo network;

	/** Job 1: the UV log with the encrypted device id, and the episode reset on the first run only. */
	@Test
	public void startSendsUvLogAndResetsEpisodesOnFirstRunOnly() throws Exception {
		// Episode 1001 is saved before the start, so the test can see whether the first-run reset
		// removes it.
		EpisodeArrayListUtil.episodeSave(app, "1001");
		int since = logSeq();

		IntroActivity intro = startIntro();

		// The expected ciphertext is built from the same key and IV resources the app uses, then
		// URL-encoded, because the log query carries it encoded.
		String encrypted = new StringEncrypter(app.getString(R.string.security_key), app.getString(R.string.security_iv))
				.encrypt(DEVICE_ID);
		awaitLog(since, "/uv_log.asp? device_id=" + URLEncoder.encode(encrypted, "UTF-8"));
		awaitLog(since, "/episode_all_del.asp?device_id=" + DEVICE_ID);
		await("local episode list cleared", () -> !EpisodeArrayListUtil.isExistEpisodePid(app, "1001"));
		// This "Y" flag records that the first-run reset has happened. It is what spares 1002 on
		// the second start.
		assertEquals("Y", StringUtils.getAppPreferences(app, "SharedPreferences_key_Cast_Pid_Init"));
		awaitBanners(intro);

		// The next start of the app keeps the episodes the user set since.
		EpisodeArrayListUtil.episodeSave(app, "1002");
		intro.finish();
		int again = logSeq();
		startIntro();
		awaitLog(again, "/uv_log.asp");
		// Both the wait for no active AQuery requests and the idle come before the check, so a
		// reset triggered by the second start would already have taken effect.
		await("answers in", () -> AbstractAjaxCallback.getActiveCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(EpisodeArrayListUtil.isExistEpisodePid(app, "1002"));
	}

	/** Job 2: the server's banners with the ad row at index 2; a tap logs it and opens the app or the link. */
	@Test
	public void bannersShowWithAdRowAndTapOpensAppOrLink() {
		int since = logSeq();
		IntroActivity intro = startIntro();
		ListView list = awaitBanners(intro);
		awaitLog(since, "/app_info.asp?version_code=");
		awaitLog(since, "/intro_banner.asp?market=GOOGLE");

		// The ids are joined with a trailing space each, so four rows give "11 12 adlibr 13 ". The
		// ad row sits at index 2, between the second and third server banners.
		String ids = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ids += ((BannerObject) list.getAdapter().getItem(i)).getBannerId() + " ";
		}
		assertEquals("11 12 adlibr 13 ", ids);
		// Only the ad row inflates the ad view, which proves that index 2 is a different kind of
		// row.
		assertNotNull(list.getAdapter().getView(2, null, list).findViewById(R.id.adlibr_view));

		// Banner 12 links to the store page of an app that is not installed: its link opens.
		View banner = list.getAdapter().getView(1, null, list).findViewById(R.id.row_intro_banner_imageview);
		// performClick returns true only when a click listener is attached, so this also checks
		// that the image is wired.
		assertTrue(banner.performClick());
		awaitLog(since, "/log_banner.asp?b_idx=12");
		assertEquals("해당 앱이 없습니다. 설치 페이지로 이동합니다.", ShadowToast.getTextOfLatestToast());
		// getNextStartedActivity removes the intent it returns, so each later check sees only the
		// starts that came after it.
		Intent link = shadowOf(intro).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://app.example/page/promo.html?id=com.example.promo", link.getDataString());

		// Once the app is installed, the tap launches it.
		installApp("com.example.promo");
		banner.performClick();
		assertEquals("앱을 실행합니다.", ShadowToast.getTextOfLatestToast());
		assertEquals("com.example.promo", shadowOf(intro).getNextStartedActivity().getComponent().getPackageName());

		// Offline, the tap shows only the network toast; the null check below shows that nothing
		// was started.
		setOnline(false);
		banner.performClick();
		assertEquals(app.getString(R.string.network_unknown), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(intro).getNextStartedActivity());
	}

	/** Installs another app with a launcher screen on the device. */
	private void installApp(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// installPackage alone does not answer launcher queries, so a ResolveInfo is also added.
		// It matches ACTION_MAIN with CATEGORY_LAUNCHER restricted to this package and names the
		// activity packageName + ".Main".
		shadowOf(app.getPackageManager()).installPackage(info);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = packageName;
		launcher.activityInfo.name = packageName + ".Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
	}

	/**
	 * Job 3: after the banners the old downloads are moved once; on the next start the old-package
	 * check, then the intro notice as the app info says, at most once per process. (The only method
	 * here that lets the notice show: it is once per JVM.)
	 */
	@Test
	public void afterBannersMoveOldDownloadsOnceThenOldPackageCheckThenNotice() throws Exception {
		// A completed download record whose file sits in the old layout: a folder named after the
		// program title, and a file named airDate_title_castId.mp3.
		CastObject cast = new CastObject();
		cast.setCastId("50001");
		cast.setTitle("뉴스쇼 1회");
		cast.setProgramTitle("오늘의 뉴스쇼");
		cast.setAirDate("2014-06-07");
		cast.setMp3Url("http://app.example/media/50001.mp3");
		cast.setDownloadCompleted(true);
		DownloadCastArrayList downloads = new DownloadCastArrayList();
		downloads.add(cast);
		DownloadCastArrayListUtil.save(app, downloads);
		File oldFolder = new File(Environment.getExternalStorageDirectory(), "RadioPod/download/오늘의 뉴스쇼");
		File oldFile = new File(oldFolder, "2014-06-07_뉴스쇼 1회_50001.mp3");
		oldFolder.mkdirs();
		// Three bytes, so the length of the file at its new place proves that this file was moved
		// rather than created anew.
		Files.write(oldFile.toPath(), new byte[] {1, 2, 3});

		IntroActivity intro = startIntro();
		awaitBanners(intro);
		// After awaitBanners the latest dialog is the closed progress dialog of the move step,
		// which shows that the move ran during this start.
		assertEquals("파일 정리 중입니다.\n잠시만 기다려주세요.", shadowOf(latestDialog()).getMessage().toString());
		// This preference flag is what keeps the move from running on later starts.
		assertTrue(app.getSharedPreferences(AppApplication.PREFERENCE_NAME, 0).getBoolean(IntroActivity.PREFERENCE_KEY_VERSION_UPGRADE_MP3_FILE_RENAME, false));
		assertFalse(oldFile.exists());
		assertFalse(oldFolder.exists());
		// DownloadService.getCastFile gives the new location, and the 3-byte length matches the
		// old file.
		assertEquals(3, DownloadService.getCastFile(cast).length());
		intro.finish();

		// Next start, with the previous package installed and the notice shown earlier today: no notice.
		installApp("com.free.cast.listen.one");
		// Storing today's date and time marks the notice as already shown today, so only the
		// old-package dialog should appear.
		app.getSharedPreferences("PREFERENCE_NAME_INTRO", 0).edit()
				.putString("PREFERENCE_KEY_INTRO_ALERT_DATE", DateUtil.getDate())
				.putString("PREFERENCE_KEY_INTRO_ALERT_TIME", DateUtil.getTime()).commit();
		AlertDialog oldPackage = startAndAwaitDialog();
		assertTrue(message(oldPackage).startsWith("이전 버전의 어플이 설치되어 있습니다."));
		click(oldPackage, AlertDialog.BUTTON_POSITIVE);
		// The shadow of the current instance is read, because startAndAwaitDialog builds a new
		// activity that the test holds no reference to.
		Intent delete = shadowOf(IntroActivity.getInstance()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.free.cast.listen.one", delete.getDataString());
		// The positive button starts the uninstall and shows no further dialog, so the latest
		// dialog is still the same one.
		assertSame(oldPackage, latestDialog());
		IntroActivity.getInstance().finish();

		// Shown yesterday: the notice follows the old-package dialog; OK logs intro_bidx and opens url.
		app.getSharedPreferences("PREFERENCE_NAME_INTRO", 0).edit().putString("PREFERENCE_KEY_INTRO_ALERT_DATE", "20000101").commit();
		// The negative button closes the old-package dialog, and only then is the notice shown.
		click(startAndAwaitDialog(), AlertDialog.BUTTON_NEGATIVE);
		AlertDialog notice = latestDialog();
		assertEquals("라디오팟 공지: 새 프로그램이 추가되었습니다.", message(notice));
		int since = logSeq();
		click(notice, AlertDialog.BUTTON_POSITIVE);
		awaitLog(since, "/log_banner.asp?b_idx=11");
		assertEquals("http://app.example/page/notice.html", shadowOf(IntroActivity.getInstance()).getNextStartedActivity().getDataString());
		// Neither button on the notice ends the process.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		IntroActivity.getInstance().finish();

		// Once per process.
		app.getSharedPreferences("PREFERENCE_NAME_INTRO", 0).edit().putString("PREFERENCE_KEY_INTRO_ALERT_DATE", "20000101").commit();
		AlertDialog again = startAndAwaitDialog();
		click(again, AlertDialog.BUTTON_NEGATIVE);
		// Even with a past date, no notice follows inside the same process. The latest dialog
		// therefore stays the old-package one.
		assertSame(again, latestDialog());
		IntroActivity.getInstance().finish();

		// In a new process, app info without a banner index: OK still opens the url.
		ReflectionHelpers.setStaticField(IntroAlertDialog.class, "isShowRuntimeIntroAlert", false);
		// One app_info answer loses its intro_bidx field, so the OK path runs with no banner index
		// to log.
		breakAnswers("app_info.asp", 1, info -> info.replace("\"intro_bidx\":\"11\",", ""));
		click(startAndAwaitDialog(), AlertDialog.BUTTON_NEGATIVE);
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("http://app.example/page/notice.html", shadowOf(IntroActivity.getInstance()).getNextStartedActivity().getDataString());
	}

	/** Starts the intro as a new process would and waits for the dialog after the banners. */
	private AlertDialog startAndAwaitDialog() {
		// freshProcess clears the caches, so every call refetches the app info that decides which
		// dialogs show.
		freshProcess();
		// The dialog from before the start is kept, so the wait accepts only a newly shown one.
		AlertDialog before = latestDialog();
		IntroActivity intro = startIntro();
		awaitBanners(intro);
		await("dialog after the banners", () -> latestDialog() != before && latestDialog().isShowing());
		return latestDialog();
	}

	static void breakNextBannerAnswer(String body) throws Exception {
		breakAnswers("intro_banner.asp", 1, answer -> body);
	}

	/**
	 * Rewrites the body of the next n answers whose address contains path, as the device receives
	 * them (the backend stand-in always answers well): a host-side stand-in for a broken answer.
	 * Returns the count rewritten so far.
	 */
	static AtomicInteger breakAnswers(String path, int n, UnaryOperator<String> body) throws Exception {
		// getClient is private and static, so reflection reaches the same client that every AQuery
		// request in the process uses.
		Method getClient = AbstractAjaxCallback.class.getDeclaredMethod("getClient");
		getClient.setAccessible(true);
		DefaultHttpClient client = (DefaultHttpClient) getClient.invoke(null);
		AtomicInteger broken = new AtomicInteger();
		// The interceptor is never removed here. Once its count reaches n, it leaves every later
		// answer as it is.
		client.addResponseInterceptor((HttpResponseInterceptor) (response, context) -> {
			HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
			// getAndUpdate raises the count only while it is below n and returns the old value, so
			// exactly n matching answers are rewritten. With n = 2, old values 0 and 1 rewrite;
			// the third sees 2, which is not less than 2.
			if (request.getRequestLine().getUri().contains(path) && broken.getAndUpdate(k -> k < n ? k + 1 : k) < n) {
				String answer = EntityUtils.toString(response.getEntity(), "UTF-8");
				// The whole body is read as UTF-8 and replaced with the function's result, also in
				// UTF-8, before the app sees it.
				response.setEntity(new StringEntity(body.apply(answer), "UTF-8"));
			}
		});
		return broken;
	}

	/** Job 4: a tap opens the main tabs and logs it; before the banners it asks again; offline the refresh dialog. */
	@Test
	public void tapOpensMainTabsAfterBannersAndRefreshDialogOffline() throws Exception {
		// An HTML body where JSON is expected makes the banner load fail with the network_error
		// message.
		breakNextBannerAnswer("<html>busy</html>");
		IntroActivity intro = startIntro();
		await("error dialog", () -> latestDialog() != null && message(latestDialog()).equals(app.getString(R.string.network_error)));
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		View bg = intro.findViewById(R.id.intro_bg_layout);
		int since = logSeq();
		bg.performClick();
		// Before the banners are in, the tap starts nothing; instead it fetches the app info again
		// and reloads the banners.
		assertNull(shadowOf(intro).getNextStartedActivity());
		awaitLog(since, "/app_info.asp?version_code=");
		awaitBanners(intro);

		since = logSeq();
		bg.performClick();
		Intent main = shadowOf(intro).getNextStartedActivity();
		assertEquals(MenuTabActivity.class.getName(), main.getComponent().getClassName());
		// The main-screen log is sent only by a tap after the banners are in.
		awaitLog(since, "/log_main.asp");

		setOnline(false);
		bg.performClick();
		AlertDialog refresh = latestDialog();
		assertEquals("네트워크가 연결되지 않았습니다.\n연결 상태를 확인해 주세요.", message(refresh));
		assertNull(shadowOf(intro).getNextStartedActivity());
		click(refresh, AlertDialog.BUTTON_POSITIVE);
		// Confirming while still offline opens a new refresh dialog rather than leaving the
		// screen.
		assertNotSame(refresh, latestDialog());
		setOnline(true);
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(MenuTabActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
	}

	/** Job 5: offline, the intro goes straight to the main tabs in offline mode, on the downloads view. */
	@Test
	public void offlineStartOpensMyCastDownloadsAndBrokenBannersOfferTheSame() throws Exception {
		setOnline(false);
		// Built directly, without startIntro's wait, because offline the intro moves on to the
		// main tabs during setup.
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		Intent offline = assertOfflineMain(intro);
		// The tabs are fed the very intent the intro started, so the offline extra decides the
		// MyCast tab and its downloads view.
		MenuTabActivity tabs = Robolectric.buildActivity(MenuTabActivity.class, offline).setup().get();
		assertEquals(MenuTabActivity.MENU_MYCAST_INDEX, tabs.getTabHost().getCurrentTab());
		assertTrue(MyCastActivity.instance.findViewById(R.id.mycast_download_imagebutton).isSelected());
		ViewFlipper flipper = MyCastActivity.instance.findViewById(R.id.mycast_viewflipper);
		assertEquals(R.id.mycast_download_view, flipper.getCurrentView().getId());
		tabs.finish();
		intro.finish();

		// Online, but the banner answer lacks the list the ad row goes into: the error dialog's OK does the same.
		setOnline(true);
		freshProcess();
		// An answer with an empty BANNER_URL list is a different failure from the HTML one and
		// gives network_error_system.
		breakNextBannerAnswer("{\"BANNER_URL\":[]}");
		intro = startIntro();
		await("error dialog", () -> latestDialog() != null && message(latestDialog()).equals(app.getString(R.string.network_error_system)));
		// Nothing starts until the user answers the error dialog.
		assertNull(shadowOf(intro).getNextStartedActivity());
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertOfflineMain(intro);
	}

	private static Intent assertOfflineMain(IntroActivity intro) {
		Intent offline = shadowOf(intro).getNextStartedActivity();
		assertEquals(MenuTabActivity.class.getName(), offline.getComponent().getClassName());
		// The offline-mode extra is what sends the tabs to the downloads view.
		assertTrue(offline.getBooleanExtra(MenuTabActivity.INTENT_EXTRA_KEY_OFF_LINE_MODE, false));
		return offline;
	}

	/**
	 * Job 6: Back with a cast playing goes home; otherwise the exit notice once a day, then the
	 * press-again toast, and the second press exits through the ad stand-in into AppApplication.exit().
	 */
	@Test
	public void backGoesHomeWhilePlayingElseExitNoticeThenSecondPressExits() {
		IntroActivity intro = startIntro();
		awaitBanners(intro);
		intro.findViewById(R.id.intro_bg_layout).performClick();
		// The tab screen is built from the intro's intent, so it exists to be finished on exit.
		MenuTabActivity tabs = Robolectric.buildActivity(MenuTabActivity.class, shadowOf(intro).getNextStartedActivity()).setup().get();

		CastObject cast = new CastObject();
		cast.setCastId("50002");
		// The cast starts playing from 30000 ms, which the saved position checked at the end
		// builds on.
		AppApplication.getMediaPlayerService().netReqBroadCast(cast, 30000);
		await("cast playing", () -> AppApplication.getMediaPlayerService().getMediaPlayer() != null
				&& AppApplication.getMediaPlayerService().getMediaPlayer().isPlaying());
		intro.onBackPressed();
		Intent home = shadowOf(intro).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Going home leaves the playback notification in place.
		assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());

		AppApplication.getMediaPlayerService().getMediaPlayer().pause();
		int position = AppApplication.getMediaPlayerService().getMediaPlayer().getCurrentPosition();
		// Playback started at 30000 ms, so after pausing the position is at least that.
		assertTrue(position >= 30000);
		int since = logSeq();
		intro.onBackPressed();
		AlertDialog notice = latestDialog();
		assertEquals("종료하시겠습니까? 추천 앱을 확인해 보세요.", message(notice));
		// The negative button opens the end page and logs banner 13; it does not exit.
		click(notice, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("http://app.example/page/end.html", shadowOf(intro).getNextStartedActivity().getDataString());
		awaitLog(since, "/log_banner.asp?b_idx=13");

		intro.onBackPressed();
		// The next Back shows no second notice, only the toast, and the process lives on.
		assertSame(notice, latestDialog());
		assertEquals("Back 키를 한번 더 누르면 종료됩니다.", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		intro.onBackPressed();
		// The idle lets the posted exit steps run before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(intro.isFinishing());
		assertTrue(tabs.isFinishing());
		// The last-view list is saved on exit with the cast and the exact position at the pause.
		assertEquals("50002", LastViewCastArrayListUtil.loadData(app).get(0).getCastId());
		assertEquals(position, LastViewCastArrayListUtil.loadData(app).get(0).getSeekToTime());
		// The media player service is stopped by its action string.
		assertEquals("com.calteto.android.freecast.mediaplayerservice", shadowOf(app).getNextStoppedService().getAction());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		// The exit clears the same caches that freshProcess clears.
		assertNull(AppApplication.getIntroBannerApiObject());
		assertNull(AppInfoEnum.INSTANCE.getAppInfoObject());
	}
}
