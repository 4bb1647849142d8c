/*
 * Drives the player screen, the media player service, its notification and the sleep timer through
 * Robolectric, against a backend whose request log the tests read. Static helpers build casts from
 * the program's cast list, open screens whose controllers are kept for teardown, move the shadow
 * player's position, and inflate the notification layouts so their buttons can be clicked. Each
 * test starts a cast on the player screen and waits until the service's MediaPlayer plays it. It
 * then acts through buttons, notifications, phone state or the sleep timer, and checks the player,
 * the recently played list, toasts and logged requests. The package-private helpers are also used
 * by DownloadTest.
 */
package com.free.cast.listen.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calteto.android.freecast.R;
import com.free.cast.listen.one.object.CastObject;
import com.free.cast.listen.one.object.CastObjects;
import com.free.cast.listen.one.object.DownloadCastArrayList;
import com.free.cast.listen.one.object.ProgramObject;
import com.free.cast.listen.one.object.util.DownloadCastArrayListUtil;
import com.free.cast.listen.one.object.util.LastViewCastArrayListUtil;
import com.free.cast.listen.one.service.DownloadService;
import com.free.cast.listen.one.service.MediaPlayerService;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/** Issue 9: the player screen, its service, the notification controls and the sleep timer. */
public class PlayerTest extends HostTest {

	/**
	 * Every controller that screen builds lands here so closeScreens can tear it down after the
	 * test. It is static because the helpers that fill it are static.
	 */
	static final List<ActivityController<?>> controllers = new ArrayList<>();
	/**
	 * Cast rows keyed by cast id, fetched on the first cast call and never cleared, so later tests
	 * in the same JVM reuse them without requesting the list pages again.
	 */
	private static final Map<String, CastObject> catalog = new HashMap<>();

	@After
	public void closeScreens() {
		// Pause, stop and destroy run in lifecycle order, each in its own try. A screen that
		// already finished or throws on one step still gets the later steps, and the remaining
		// screens are still closed.
		for (ActivityController<?> c : controllers) {
			try { c.pause(); } catch (Throwable ignored) { }
			try { c.stop(); } catch (Throwable ignored) { }
			try { c.destroy(); } catch (Throwable ignored) { }
		}
		// Emptied so the next test never tears down screens from this one.
		controllers.clear();
	}

	// ------------------------------------------------------------------ helpers shared with DownloadTest

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static byte[] bytes(String url) throws Exception {
		// The whole body is read into memory, and try-with-resources closes the stream; any I/O
		// failure propagates and fails the caller.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** A cast as the program's cast list gives it (not through broad_cast, so the app's own requests stay apart). */
	static CastObject cast(String id) throws Exception {
		Gson gson = new Gson();
		if (catalog.isEmpty()) {
			// Program 1001 in both orders, plus program 1003 (newest first). A cast on both 1001
			// pages keeps the row from the later put, the DESC page.
			for (String page : new String[] {"1001&page=1&order=ASC", "1001&page=1&order=DESC", "1003&page=1&order=DESC"}) {
				for (CastObject c : gson.fromJson(get("http://app.example/cast365/api/v2/cast_list.asp?p_idx=" + page), CastObjects.class).getArrayList()) {
					catalog.put(c.getCastId(), c);
				}
			}
		}
		// The JSON round trip yields a new object, so setters a test calls (seek time, download
		// flags) never reach the cached row. For an unknown id, Gson writes "null" and reads it
		// back as null.
		return gson.fromJson(gson.toJson(catalog.get(id)), CastObject.class); // a copy, as each list row has its own
	}

	/** "path?query" of every request the backend logged after seq. */
	static List<String> requests(long seq) {
		List<String> out = new ArrayList<>();
		// seq is narrowed to int for logSince. Each log line is split on its first space; a line
		// "X rest" gives "X".
		for (String line : logSince((int) seq).split("\n")) {
			// A line with no space has indexOf -1, which Math.max turns into 0, so an empty string
			// is added rather than an exception.
			String request = line.substring(0, Math.max(0, line.indexOf(' ')));
			// A trailing "?" is dropped, so a request logged with an empty query compares equal to
			// its bare path.
			out.add(request.endsWith("?") ? request.substring(0, request.length() - 1) : request);
		}
		return out;
	}

	static void awaitRequest(long seq, String request) {
		// Polls until that exact path-and-query string is among the requests logged after seq; the
		// request text doubles as the wait's label.
		await(request, () -> requests(seq).contains(request));
	}

	static <T extends Activity> ActivityController<T> screen(Class<T> type, Intent intent) {
		// setup runs the activity through create, start, postCreate, resume and visible, so the
		// returned screen is already showing.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		controllers.add(c);
		return c;
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		// The controller is dropped here but stays in controllers, so closeScreens still destroys
		// the activity.
		return screen(type, intent).get();
	}

	static void click(View v) {
		// performClick runs the listener synchronously. Idling the main looper then runs whatever
		// it posted (handler messages, toasts, seeks), so the following assertions see the
		// results.
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		// The view must be a TextView, or the cast throws ClassCastException.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int background(View v) {
		// The resource id the background was inflated from, so tests can compare it with
		// R.drawable selectors.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	static int image(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	static MediaPlayerService mps() {
		// Read again on every call, so polling lambdas always see the service instance the
		// application currently holds.
		return AppApplication.getMediaPlayerService();
	}

	static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	static void awaitPlaying(String castId) {
		// All three must hold together. Checking the current cast's id keeps a wait after next or
		// prev from passing on the cast that was playing before the switch.
		await(castId + " playing", () -> mps().getMediaPlayer() != null && mps().getMediaPlayer().isPlaying()
				&& castId.equals(mps().getBroadCastObject().getCurrentCast().getCastId()));
	}

	/** Puts playback at ms, playing or not (the shadow counts a playing position from its start). */
	static void positionAt(MediaPlayer mp, int ms) {
		// Zeroing first makes the raw value just the time played since start. Subtracting that
		// leaves the raw position at ms. Example: 4000 ms played, ms 65000: after zeroing, raw
		// reads 4000, so the offset is set to 61000 and the position reads 65000. When stopped,
		// raw is 0 and the offset is ms itself.
		shadowOf(mp).setCurrentPosition(0);
		shadowOf(mp).setCurrentPosition(ms - shadowOf(mp).getCurrentPositionRaw());
	}

	/** Opens the player on a cast as a list row does (with the list's order), and waits until it plays. */
	static ActivityController<BroadCastActivity> playerScreen(CastObject c, String ordering) {
		// The screen is opened only after awaitServices returns.
		awaitServices();
		// ordering may be null (play passes null), in which case the extra carries no list order.
		ActivityController<BroadCastActivity> s = screen(BroadCastActivity.class, new Intent(app(), BroadCastActivity.class)
				.putExtra(BroadCastActivity.INTENT_EXTRA_KEY_CAST_OBJECT, c).putExtra(BroadCastActivity.INTENT_EXTRA_KEY_CAST_ACTIVITY_LIST_ORDERING, ordering));
		// Returns only once the handed cast is the one playing.
		awaitPlaying(c.getCastId());
		return s;
	}

	static BroadCastActivity play(CastObject c) {
		return playerScreen(c, null).get();
	}

	/** The player notification as the status bar shows it: notification10, notification16. */
	static View[] notificationViews() {
		// Looked up by the service's fixed notification id; the tests expect it present while a
		// cast plays.
		Notification n = shadowOf(notifications()).getNotification(MediaPlayerService.NOTIFICATION_ID);
		// Each call inflates fresh views from the current RemoteViews. Index 0 is the collapsed
		// contentView (notification10 ids) and index 1 the expanded bigContentView (notification16
		// ids). Tests call again after a click so they see the updated notification.
		return new View[] {n.contentView.apply(app(), new FrameLayout(app())), n.bigContentView.apply(app(), new FrameLayout(app()))};
	}

	/** A download list as earlier downloads left it, completed casts with their files. */
	static void savedDownloads(CastObject... casts) throws Exception {
		DownloadCastArrayList list = new DownloadCastArrayList();
		// The list is saved in argument order, so callers pass casts in the order the download
		// list keeps them.
		for (CastObject c : casts) {
			if (c.isDownloadCompleted()) {
				// The file goes where DownloadService.getCastFile places this cast, with parent
				// folders made first so the write can't fail on a missing directory.
				File f = DownloadService.getCastFile(c);
				f.getParentFile().mkdirs();
				try (FileOutputStream out = new FileOutputStream(f)) {
					// The real mp3 bytes are copied from the backend, so file playback has valid
					// data.
					out.write(bytes(c.getMp3Url()));
				}
				c.setFileSize("0.1 MB");
			}
			// Casts not marked completed are still listed, but without a file, as queued entries.
			list.add(c);
		}
		DownloadCastArrayListUtil.save(app(), list);
	}

	static CastObject completed(String id) throws Exception {
		CastObject c = cast(id);
		// Both flags are set, so savedDownloads writes a file for it and the service counts it as
		// a finished download.
		c.setClickDownload(true);
		c.setDownloadCompleted(true);
		return c;
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void playsHandedCastFromSavedPositionAndRecordsItElseShowsNothingPlays() throws Exception {
		// A saved position of 30000 ms is handed in with the cast, so playback must resume there
		// rather than at 0.
		CastObject c = cast("50001");
		c.setSeekToTime(30000);
		// Taken before opening, so requests(seq) holds only what this player asked for.
		long seq = logSeq();
		BroadCastActivity player = play(c);

		MediaPlayer mp = mps().getMediaPlayer();
		assertTrue(requests(seq).contains("/cast365/api/v2/broadcast.asp?c_idx=50001"));
		// Streamed from the cast's mp3 url, not from a downloaded file.
		assertEquals(DataSource.toDataSource(c.getMp3Url()), shadowOf(mp).getDataSource());
		assertFalse(mps().isFilePlay());
		// At least, not equal, because the shadow position moves on while playing.
		assertTrue(mp.getCurrentPosition() >= 30000);
		assertEquals("오늘의 뉴스쇼", text(player, R.id.broadcast_programe_title_textview));
		assertEquals("오늘의 뉴스쇼 1회 - 물가와 금리", text(player, R.id.broadcast_cast_title_textview));
		SeekBar seekBar = player.findViewById(R.id.broadcast_seekbar);
		// "10:00" is MEDIA_DURATION_MS as mm:ss, and the seek bar's max is the duration in ms.
		// Progress only reaches 30000 once the screen's timer has updated it, hence the wait.
		await("times and seek bar", () -> text(player, R.id.broadcast_total_time_textview).equals("10:00") && seekBar.getMax() == MEDIA_DURATION_MS
				&& seekBar.getProgress() >= 30000);
		assertEquals(R.drawable.selector_broadcast_pause_btn, background(player.findViewById(R.id.broadcast_play_imagebutton)));
		// Starting a cast puts it first in the recently played list.
		assertEquals("50001", LastViewCastArrayListUtil.loadData(app()).get(0).getCastId());

		// With no extras the screen has no cast to play. The player started above is gone and the
		// title shows the no-cast message.
		BroadCastActivity empty = start(BroadCastActivity.class, new Intent(app(), BroadCastActivity.class));
		assertNull(mps().getMediaPlayer());
		assertEquals("재생중인 캐스트가 없습니다.", text(empty, R.id.broadcast_cast_title_textview));
	}

	@Test
	public void continueAndNotificationBodyShowWhatAlreadyPlays() throws Exception {
		play(cast("50002"));
		MediaPlayer mp = mps().getMediaPlayer();
		// 65000 ms is 1 min 5 s, which the reopened screen must show as "01:05".
		positionAt(mp, 65000);

		// The continue extra reattaches the screen to the running player instead of building a new
		// one, hence assertSame.
		BroadCastActivity again = start(BroadCastActivity.class, new Intent(app(), BroadCastActivity.class).putExtra(BroadCastActivity.INTENT_EXTRA_KEY_CONTINUE, true));
		assertSame(mp, mps().getMediaPlayer());
		assertTrue(mp.isPlaying());
		assertEquals("오늘의 뉴스쇼 2회 - 국회 소식", text(again, R.id.broadcast_cast_title_textview));
		assertEquals("01:05", text(again, R.id.broadcast_current_time_textview));
		assertEquals("10:00", text(again, R.id.broadcast_total_time_textview));
		assertEquals(R.drawable.selector_broadcast_pause_btn, background(again.findViewById(R.id.broadcast_play_imagebutton)));

		Notification n = shadowOf(notifications()).getNotification(MediaPlayerService.NOTIFICATION_ID);
		// The saved intent behind the notification's content intent opens the player on the same
		// cast and the same MediaPlayer.
		BroadCastActivity fromNotification = start(BroadCastActivity.class, shadowOf(n.contentIntent).getSavedIntent());
		assertSame(mp, mps().getMediaPlayer());
		assertEquals("오늘의 뉴스쇼 2회 - 국회 소식", text(fromNotification, R.id.broadcast_cast_title_textview));
	}

	@Test
	public void playPausePrevNextTenSecondsSeekBarAndPositionDisplay() throws Exception {
		BroadCastActivity player = play(cast("50002"));
		MediaPlayer mp = mps().getMediaPlayer();

		// 123000 ms is 2 min 3 s, shown as "02:03".
		positionAt(mp, 123000);
		await("position shown", () -> text(player, R.id.broadcast_current_time_textview).equals("02:03")
				&& ((SeekBar) player.findViewById(R.id.broadcast_seekbar)).getProgress() >= 123000);

		View playButton = player.findViewById(R.id.broadcast_play_imagebutton);
		click(playButton);
		assertFalse(mp.isPlaying());
		assertEquals(R.drawable.selector_broadcast_play_btn, background(playButton));
		// Pausing saves the current position under the cast in the recently played list, within
		// 1000 ms of tolerance.
		assertEquals(123000, LastViewCastArrayListUtil.loadData(app()).get(0).getSeekToTime(), 1000);
		click(playButton);
		assertTrue(mp.isPlaying());

		positionAt(mp, 7000);
		// 7000 - 10000 would be negative, so the back-10-seconds button clamps to 0.
		click(player.findViewById(R.id.broadcast_10sec_before_imagebutton));
		assertEquals(0, mp.getCurrentPosition());
		// Positive case: 25000 back 10 s gives 15000, then forward 10 s gives 25000 again.
		positionAt(mp, 25000);
		click(player.findViewById(R.id.broadcast_10sec_before_imagebutton));
		assertEquals(15000, mp.getCurrentPosition());
		click(player.findViewById(R.id.broadcast_10sec_after_imagebutton));
		assertEquals(25000, mp.getCurrentPosition());

		// a drag on the seek bar, as the platform reports it
		SeekBar seekBar = player.findViewById(R.id.broadcast_seekbar);
		// The listener the activity installed, called directly as the platform would.
		SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(seekBar); // a tap that moves nothing
		// A start and stop with no progress change must leave playback running.
		drag.onStopTrackingTouch(seekBar);
		assertTrue(mp.isPlaying());
		drag.onStartTrackingTouch(seekBar);
		// Starting a real drag pauses playback until the drag ends.
		assertFalse(mp.isPlaying());
		drag.onProgressChanged(seekBar, 300000, true);
		// A user progress change only updates the time label (300000 ms shows "05:00"); the seek
		// happens on stop.
		assertEquals("05:00", text(player, R.id.broadcast_current_time_textview));
		drag.onStopTrackingTouch(seekBar);
		shadowOf(Looper.getMainLooper()).idle();
		// Once the looper idles after the drag stops, the player has seeked to the dragged spot
		// and playing again.
		assertEquals(300000, mp.getCurrentPosition());
		assertTrue(mp.isPlaying());

		positionAt(mp, 595000);
		// No idle here, so the pending seek can be read before it completes. 595000 + 10000 =
		// 605000 is past the end and is clamped to MEDIA_DURATION_MS.
		player.findViewById(R.id.broadcast_10sec_after_imagebutton).performClick();
		assertEquals(MEDIA_DURATION_MS, shadowOf(mp).getPendingSeek());
		// Running the seek to the very end completes the cast, which shows the finished toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("현재 캐스트 재생이 완료되었습니다.", ShadowToast.getTextOfLatestToast());

		long seq = logSeq();
		click(player.findViewById(R.id.broadcast_next_imagebutton));
		awaitPlaying("50003");
		assertEquals("오늘의 뉴스쇼 3회 - 날씨와 교통", text(player, R.id.broadcast_cast_title_textview));
		// Moving to the next cast logs a play of the new cast id on the backend.
		awaitRequest(seq, "/cast365/api/v2/log_cast.asp?c_idx=50003");
		click(player.findViewById(R.id.broadcast_prev_imagebutton));
		awaitPlaying("50002");

		// The test expects 50001 to have no earlier cast and 50045 no later one, so prev and next
		// each show their no-cast toast.
		click(play(cast("50001")).findViewById(R.id.broadcast_prev_imagebutton));
		assertEquals("이전 캐스트가 없습니다.", ShadowToast.getTextOfLatestToast());
		click(play(cast("50045")).findViewById(R.id.broadcast_next_imagebutton));
		assertEquals("다음 캐스트가 없습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCastStartedWhileThePlayerIsHiddenKeepsOneProgressTimerAfterResume() throws Exception {
		ActivityController<BroadCastActivity> screen = playerScreen(cast("50002"), null);
		// While the screen is paused, a cast started from the notification can make the activity
		// create a progress timer.
		screen.pause();
		click(notificationViews()[0].findViewById(R.id.notification10_next_cast_imagebutton));
		awaitPlaying("50003");
		// The timer field is private, so it is read by reflection.
		Field timer = BroadCastActivity.class.getDeclaredField("timer");
		timer.setAccessible(true);
		Timer startedHidden = (Timer) timer.get(screen.get());
		// Resume must replace the timer made while hidden and cancel it, or two timers would
		// update the screen.
		screen.resume();
		assertNotSame(startedHidden, timer.get(screen.get()));
		// a cancelled Timer takes no more tasks
		assertThrows(IllegalStateException.class, () -> startedHidden.schedule(new TimerTask() {
			@Override
			public void run() { }
		}, 0));
	}

	/** The position the recently played list keeps for a cast. */
	static int savedPosition(String castId) {
		// Searches by id rather than taking index 0, because after next or prev the newly started
		// cast sits ahead of the one asked about.
		for (CastObject c : LastViewCastArrayListUtil.loadData(app())) {
			if (c.getCastId().equals(castId)) {
				return c.getSeekToTime();
			}
		}
		// A missing cast fails the test instead of returning a default position.
		throw new AssertionError(castId + " not in the recently played list");
	}

	@Test
	public void nextSavesThePositionUnderTheCastThatWasPlaying() throws Exception {
		BroadCastActivity player = play(cast("50003"));
		positionAt(mps().getMediaPlayer(), 239000);
		click(player.findViewById(R.id.broadcast_next_imagebutton));
		awaitPlaying("50004");
		// The position must be kept under 50003, the cast that was playing when next was pressed,
		// not under 50004; 2000 ms covers the clock moving.
		assertEquals(239000, savedPosition("50003"), 2000);
	}

	@Test
	public void destroyingTheServiceReleasesThePlayerAndItsWakeLock() throws Exception {
		play(cast("50002"));
		MediaPlayer mp = mps().getMediaPlayer();
		// wakeLock is a private static field of the service, read by reflection before onDestroy
		// runs.
		PowerManager.WakeLock lock = ReflectionHelpers.getStaticField(MediaPlayerService.class, "wakeLock");
		mps().onDestroy();
		// The END state shows the MediaPlayer was released, not only stopped.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
		assertFalse(lock.isHeld());
	}

	/** The cast plays on to its end: the clock moves on by the cast's length. */
	static void playToEnd() {
		// The shadow player measures its position on the main looper's clock, so moving the clock
		// by the cast's length brings it to the end and fires completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MEDIA_DURATION_MS));
	}

	@Test
	public void playModesCycleAndDecideWhatFollowsTheEndAndErrorsToast() throws Exception {
		BroadCastActivity player = play(cast("50002"));
		View mode = player.findViewById(R.id.broadcast_play_mode_imagebutton);
		// A new player starts in the one-end mode.
		assertEquals(R.drawable.selector_broadcast_playmode_one_end_btn, background(mode));
		String[] toasts = {"최신 방송순 연속재생 합니다.", "이전 방송순 연속재생 합니다.", "현재 캐스트를 반복 재생합니다.", "현재 캐스트만 재생 합니다."};
		int[] images = {R.drawable.selector_broadcast_playmode_endless_btn, R.drawable.selector_broadcast_playmode_endless_desc_btn,
				R.drawable.selector_broadcast_playmode_one_replay_btn, R.drawable.selector_broadcast_playmode_one_end_btn};
		// Four clicks run the full cycle ENDLESS, ENDLESS_DESC, ONE_REPLAY and back to ONE_END,
		// each with its own toast and image.
		for (int i = 0; i < 4; i++) {
			click(mode);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(images[i], background(mode));
		}

		// ONE_END: stops, the position goes back to 0
		playToEnd();
		assertEquals("현재 캐스트 재생이 완료되었습니다.", ShadowToast.getTextOfLatestToast());
		assertNull(mps().getMediaPlayer());
		// In ONE_END mode, reaching the end resets the saved position to 0, so the next play
		// starts from the beginning.
		assertEquals(0, LastViewCastArrayListUtil.loadData(app()).get(0).getSeekToTime());

		click(mode); // ENDLESS: the next (newer) cast
		// The player was released at the end, so play starts 50002 again from the saved position
		// 0.
		click(player.findViewById(R.id.broadcast_play_imagebutton));
		awaitPlaying("50002");
		playToEnd();
		// ENDLESS moves to the newer cast, 50003.
		awaitPlaying("50003");

		click(mode); // ENDLESS_DESC: the previous (older) cast
		playToEnd();
		// ENDLESS_DESC moves to the older cast, 50002.
		awaitPlaying("50002");

		click(mode); // ONE_REPLAY: the same cast again from the start
		MediaPlayer ended = mps().getMediaPlayer();
		playToEnd();
		awaitPlaying("50002");
		// ONE_REPLAY builds a new MediaPlayer for the same cast and starts it near 0; 60000 ms
		// leaves room for the clock to move.
		assertNotSame(ended, mps().getMediaPlayer());
		assertTrue(mps().getMediaPlayer().getCurrentPosition() < 60000);

		// A player error toasts, releases the player and sets the play button back to its play
		// image.
		shadowOf(mps().getMediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals("캐스트 재생 중 오류가 발생했습니다.\n잠시 후 다시 이용해 주세요.", ShadowToast.getTextOfLatestToast());
		assertNull(mps().getMediaPlayer());
		assertEquals(R.drawable.selector_broadcast_play_btn, background(player.findViewById(R.id.broadcast_play_imagebutton)));
	}

	@Test
	public void offlineTheServiceTakesPrevAndNextFromCompletedDownloadsOfTheProgram() throws Exception {
		// newest queued first, as addDownloadList keeps them; 50102 is another program's
		savedDownloads(completed("50003"), completed("50102"), completed("50002"), cast("50004"), completed("50001"));
		// No active network, so the service must work from downloaded files.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		awaitServices();

		// The list has the newest first. The other program's 50102 and the unfinished 50004 are
		// skipped, so around 50002 the service picks 50003 as next and 50001 as previous.
		BroadCastActivity player = play(cast("50002"));
		assertTrue(mps().isFilePlay());
		assertEquals("50003", mps().getBroadCastObject().getNextCast().getCastId());
		assertEquals("50001", mps().getBroadCastObject().getPrevCast().getCastId());

		positionAt(mps().getMediaPlayer(), 239000);
		click(player.findViewById(R.id.broadcast_next_imagebutton));
		awaitPlaying("50003");
		// Offline next still saves the position under the cast that was playing.
		assertEquals(239000, savedPosition("50002"), 2000);
		// Nothing newer than 50003 is completed in this program, so there is no next, and 50002
		// becomes the previous.
		assertNull(mps().getBroadCastObject().getNextCast());
		assertEquals("50002", mps().getBroadCastObject().getPrevCast().getCastId());
	}

	@Test
	public void notificationShowsWhilePlayingAndItsButtonsControlThePlayer() throws Exception {
		BroadCastActivity player = play(cast("50002"));
		MediaPlayer mp = mps().getMediaPlayer();
		View[] views = notificationViews();
		// The collapsed view shows the cast title; the expanded one shows the program title.
		assertEquals("오늘의 뉴스쇼 2회 - 국회 소식", ((TextView) views[0].findViewById(R.id.notification10_title)).getText().toString());
		assertEquals("오늘의 뉴스쇼", ((TextView) views[1].findViewById(R.id.notification16_title)).getText().toString());

		positionAt(mp, 4000);
		// 4000 - 10000 clamps to 0, as on the screen.
		click(views[1].findViewById(R.id.notification16_seek10_prev_imagebutton));
		assertEquals(0, mp.getCurrentPosition());
		positionAt(mp, 595000); // past the end it stops 2 s short
		click(views[0].findViewById(R.id.notification10_seek10_front_imagebutton));
		// Unlike the screen button, the notification's forward seek stops 2000 ms short of the
		// end: 600000 - 2000 = 598000.
		assertEquals(MEDIA_DURATION_MS - 2000, mp.getCurrentPosition());

		click(views[1].findViewById(R.id.notification16_playpause_imagebutton));
		assertFalse(mp.isPlaying());
		// A pause from the notification also switches the screen's play button to its play image.
		assertEquals(R.drawable.selector_broadcast_play_btn, background(player.findViewById(R.id.broadcast_play_imagebutton)));
		// Fresh views are inflated because the notification was rebuilt after the pause.
		click(notificationViews()[0].findViewById(R.id.notification10_playpause_imagebutton));
		assertTrue(mp.isPlaying());

		click(notificationViews()[1].findViewById(R.id.notification16_mode_imagebutton));
		// From the default one-end mode, one click advances the screen's mode to ENDLESS.
		assertEquals(R.drawable.selector_broadcast_playmode_endless_btn, background(player.findViewById(R.id.broadcast_play_mode_imagebutton)));

		click(notificationViews()[0].findViewById(R.id.notification10_next_cast_imagebutton));
		awaitPlaying("50003");
		click(notificationViews()[1].findViewById(R.id.notification16_prev_cast_imagebutton));
		awaitPlaying("50002");

		click(notificationViews()[1].findViewById(R.id.notification16_exit_image_button));
		// Exit kills the process, removes the notification and finishes the screen.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertNull(shadowOf(notifications()).getNotification(MediaPlayerService.NOTIFICATION_ID));
		assertTrue(player.isFinishing());
	}

	@Test
	public void phoneCallsPausePlaybackAndItResumesUnlessTheUserPaused() throws Exception {
		BroadCastActivity player = play(cast("50002"));
		MediaPlayer mp = mps().getMediaPlayer();
		TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);

		// A ringing call pauses playback once the looper delivers the state.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(mp.isPlaying());
		// When the call goes idle, playback resumes because the pause came from the call.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mp.isPlaying());

		// Paused by the user before the call, so the call's end must not resume playback. Both
		// call states are set before a single idle.
		click(player.findViewById(R.id.broadcast_play_imagebutton));
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(mp.isPlaying());
	}

	@Test
	public void sleepTimerCountsDownFromTheChosenTimeAndQuitsTheAppAtZero() throws Exception {
		ActivityController<BroadCastActivity> playerScreen = playerScreen(cast("50002"), null);
		BroadCastActivity player = playerScreen.get();
		View reserve = player.findViewById(R.id.broadcast_terminate_reservation_imagebutton);
		// The default icon shows no sleep timer set.
		assertEquals(R.drawable.selector_broadcast_terminate_reservation_btn, image(reserve));

		click(reserve);
		ReservationTerminateActivity timer = start(ReservationTerminateActivity.class, shadowOf(player).getNextStartedActivity());
		View m30 = timer.findViewById(R.id.reservation_terminate_30_min_imagebutton);
		View h1 = timer.findViewById(R.id.reservation_terminate_1_hour_imagebutton);
		View h2 = timer.findViewById(R.id.reservation_terminate_2_hour_imagebutton); // a toggle group
		View h3 = timer.findViewById(R.id.reservation_terminate_3_hour_imagebutton);
		// The hour buttons act as one toggle group: picking 3 h deselects 2 h, and clicking the
		// selected button clears it.
		click(h2);
		click(h3);
		assertTrue(h3.isSelected() && !h2.isSelected());
		click(h3);
		assertFalse(h3.isSelected());
		click(h1);
		click(timer.findViewById(R.id.reservation_terminate_config));
		// The countdown shows 00:59:59 once one second of the hour has passed.
		await("1 hour counting down", () -> text(timer, R.id.reservation_terminate_time_textview).equals("00:59:59"));
		// Confirming returns to the player screen.
		assertEquals(BroadCastActivity.class.getName(), shadowOf(timer).getNextStartedActivity().getComponent().getClassName());
		playerScreen.pause().resume();
		// The player's icon reflects a set timer only after a pause and resume re-reads it.
		assertEquals(R.drawable.btn_reserve_end_on, image(reserve));

		// OK with nothing chosen cancels it
		click(h1);
		click(timer.findViewById(R.id.reservation_terminate_config));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("--:--:--", text(timer, R.id.reservation_terminate_time_textview));
		playerScreen.pause().resume();
		assertEquals(R.drawable.selector_broadcast_terminate_reservation_btn, image(reserve));

		click(m30);
		click(timer.findViewById(R.id.reservation_terminate_config));
		// Waits for two ticks, as 00:29:58, so the countdown is known to be running.
		await("30 minutes counting down", () -> text(timer, R.id.reservation_terminate_time_textview).equals("00:29:58"));
		// the clock the timer counts on is the wall clock: skip to its last second
		Field left = ReservationTerminateActivity.class.getDeclaredField("mTerminateTime");
		left.setAccessible(true);
		// mTerminateTime holds the time left in ms, so 1000 leaves one second and the next tick
		// reaches zero.
		left.setInt(timer, 1000);
		await("the app quits", () -> ShadowProcess.wasKilled(Process.myPid()));
		// At zero the app quits: the player finishes and the notification is removed.
		assertTrue(player.isFinishing());
		assertNull(shadowOf(notifications()).getNotification(MediaPlayerService.NOTIFICATION_ID));
	}

	@Test
	public void reopeningTheSleepTimerFromThePlayerShowsTheRunningCountdown() throws Exception {
		ActivityInfo declared = app().getPackageManager().getActivityInfo(new ComponentName(app(), ReservationTerminateActivity.class), 0);
		// The manifest declares the sleep timer screen singleInstance. Reopening it delivers a new
		// intent to the same instance, which the test reproduces with newIntent.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_INSTANCE, declared.launchMode);

		BroadCastActivity player = play(cast("50002"));
		View reserve = player.findViewById(R.id.broadcast_terminate_reservation_imagebutton);
		click(reserve);
		ActivityController<ReservationTerminateActivity> timer = screen(ReservationTerminateActivity.class, shadowOf(player).getNextStartedActivity());
		click(timer.get().findViewById(R.id.reservation_terminate_1_hour_imagebutton));
		click(timer.get().findViewById(R.id.reservation_terminate_config));
		click(reserve);
		timer.newIntent(shadowOf(player).getNextStartedActivity());
		// The running countdown is kept, not reset; the pattern allows for a few seconds of ticks.
		assertTrue(text(timer.get(), R.id.reservation_terminate_time_textview).matches("01:00:00|00:59:5\\d"));
	}

	@Test
	public void confirmingTheSleepTimerAgainRestartsItAndCancellingItKeepsTheAppRunning() throws Exception {
		BroadCastActivity player = play(cast("50002"));
		View reserve = player.findViewById(R.id.broadcast_terminate_reservation_imagebutton);
		click(reserve);
		ActivityController<ReservationTerminateActivity> timer = screen(ReservationTerminateActivity.class, shadowOf(player).getNextStartedActivity());
		View h1 = timer.get().findViewById(R.id.reservation_terminate_1_hour_imagebutton);
		View ok = timer.get().findViewById(R.id.reservation_terminate_config);
		click(h1);
		click(ok);
		// Reopening keeps 1 h selected, so the second OK confirms the same time again.
		click(reserve); // reopened, 1 hour still chosen, confirmed again
		timer.newIntent(shadowOf(player).getNextStartedActivity());
		click(ok);
		// Clearing 1 h and confirming cancels the timer.
		click(h1); // then cancelled
		click(ok);
		// Real time passes because the countdown runs on the wall clock, and the idle runs any
		// ticks it posted. The process must still be alive and the display cancelled.
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals("--:--:--", text(timer.get(), R.id.reservation_terminate_time_textview));
	}

	@Test
	public void bannerPlaylistAndBack() throws Exception {
		awaitServices();
		BroadCastActivity idle = start(BroadCastActivity.class, new Intent(app(), BroadCastActivity.class));
		// With no cast loaded, tapping the program title goes to the tab screen with menu move 3
		// and finishes the player.
		click(idle.findViewById(R.id.broadcast_programe_title_textview));
		Intent toTabs = shadowOf(idle).getNextStartedActivity();
		assertEquals(MenuTabActivity.class.getName(), toTabs.getComponent().getClassName());
		assertEquals(3, toTabs.getIntExtra("INTENT_EXTRA_KEY_MENU_MOVE", -1));
		assertTrue(idle.isFinishing());

		start(IntroActivity.class, new Intent(app(), IntroActivity.class));
		// The intro screen loads the banners into AppApplication, and the player reads them from
		// there.
		await("banners", () -> AppApplication.getIntroBannerApiObject() != null && AppApplication.getIntroBannerApiObject().getPlayBanners() != null);
		long shown = logSeq();
		ActivityController<BroadCastActivity> screen = playerScreen(cast("50002"), "ASC");
		BroadCastActivity player = screen.get();
		ImageView banner = player.findViewById(R.id.broadcast_activity_banner_imageview);
		await("banner image", () -> banner.getDrawable() != null);
		// The banner is picked at random, so either image may be the one requested.
		assertTrue(requests(shown).contains("/img/banner/21.png") || requests(shown).contains("/img/banner/22.png"));

		// the banner is drawn at random on each resume; banner 22 has no link
		Intent opened = null;
		long seq = logSeq();
		// Each resume draws a banner again, and clicking banner 22 starts nothing. The loop stops
		// at the first click that opens something, capped at 30 so the test fails instead of
		// looping.
		for (int i = 0; i < 30 && opened == null; i++) {
			screen.pause().resume();
			click(banner);
			opened = shadowOf(player).getNextStartedActivity();
		}
		assertNotNull(opened);
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://app.example/page/play_event.html", opened.getDataString());
		// Opening banner 21 also logs the click on the backend.
		awaitRequest(seq, "/cast365/api/v2/log_banner.asp?b_idx=21");

		click(player.findViewById(R.id.broadcast_golist_imagebutton));
		Intent page = shadowOf(player).getNextStartedActivity();
		assertEquals(CastActivity.class.getName(), page.getComponent().getClassName());
		// The list button reopens the cast list of the playing cast's program (1001) with menu
		// index 3, the playlist flag and the "ASC" ordering the player was opened with.
		assertEquals("1001", ((ProgramObject) page.getSerializableExtra("INTENT_EXTRA_KEY_PROGRAM_OBJECT")).getProgramId());
		assertEquals(3, page.getIntExtra("INTENT_EXTRA_KEY_SELECTED_MENU_INDEX", -1));
		assertTrue(page.getBooleanExtra(BroadCastActivity.INTENT_EXTRA_KEY_BORAD_CAST_PLAYLIST_BUTTON, false));
		assertEquals("ASC", page.getStringExtra(BroadCastActivity.INTENT_EXTRA_KEY_CAST_ACTIVITY_LIST_ORDERING));
		assertTrue(player.isFinishing());

		BroadCastActivity again = start(BroadCastActivity.class, new Intent(app(), BroadCastActivity.class).putExtra(BroadCastActivity.INTENT_EXTRA_KEY_CONTINUE, true));
		// Back from a continued screen goes to the tab screen and finishes, while playback carries
		// on.
		again.onBackPressed();
		Intent back = shadowOf(again).getNextStartedActivity();
		assertEquals(MenuTabActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(again.isFinishing());
		assertTrue(mps().getMediaPlayer().isPlaying());
	}

	@Test
	public void exitExtraStopsThePlayerAndTerminateActivityQuits() throws Exception {
		ActivityController<BroadCastActivity> screen = playerScreen(cast("50002"), null);
		BroadCastActivity player = screen.get();
		// An exit extra delivered to a screen already open releases the player, removes the
		// notification and starts TerminateActivity.
		screen.newIntent(new Intent(app(), BroadCastActivity.class).putExtra(MediaPlayerService.INTENT_EXTRA_NOTIFICATION_EXIT, true));
		assertNull(mps().getMediaPlayer());
		assertNull(shadowOf(notifications()).getNotification(MediaPlayerService.NOTIFICATION_ID));
		assertEquals(TerminateActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());

		play(cast("50002"));
		positionAt(mps().getMediaPlayer(), 200000);
		// An exit extra on a fresh screen keeps the player but paused, and saves its position
		// (200000 ms, within 2000).
		BroadCastActivity exit = start(BroadCastActivity.class, new Intent(app(), BroadCastActivity.class).putExtra(MediaPlayerService.INTENT_EXTRA_NOTIFICATION_EXIT, true));
		assertFalse(mps().getMediaPlayer().isPlaying());
		assertEquals(200000, LastViewCastArrayListUtil.loadData(app()).get(0).getSeekToTime(), 2000);
		assertNull(shadowOf(notifications()).getNotification(MediaPlayerService.NOTIFICATION_ID));
		Intent terminate = shadowOf(exit).getNextStartedActivity();
		assertEquals(TerminateActivity.class.getName(), terminate.getComponent().getClassName());

		TerminateActivity popup = start(TerminateActivity.class, terminate);
		// TerminateActivity finishes at once and kills the process.
		assertTrue(popup.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
