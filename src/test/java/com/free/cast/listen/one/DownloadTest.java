/*
 * Robolectric tests that drive the download queue from the screens a user taps, then check the
 * live and saved queue, the files on disk, the notifications and the requests the stub server
 * logged. The static block routes every http connection whose path starts with /media/ through
 * Slow. Slow makes each bulk read wait for a permit from network, and while plainServer is set it
 * drops the Range header and hides the body length. network, plainServer and myCast are static and
 * shared by all tests, so closeScreens resets them after each test. The helpers find list rows by
 * cast id, read only the text that is actually visible, and inflate notification layouts so their
 * views can be read.
 */
package com.free.cast.listen.one;

import static com.free.cast.listen.one.PlayerTest.app;
import static com.free.cast.listen.one.PlayerTest.awaitPlaying;
import static com.free.cast.listen.one.PlayerTest.awaitRequest;
import static com.free.cast.listen.one.PlayerTest.bytes;
import static com.free.cast.listen.one.PlayerTest.cast;
import static com.free.cast.listen.one.PlayerTest.click;
import static com.free.cast.listen.one.PlayerTest.completed;
import static com.free.cast.listen.one.PlayerTest.image;
import static com.free.cast.listen.one.PlayerTest.mps;
import static com.free.cast.listen.one.PlayerTest.notifications;
import static com.free.cast.listen.one.PlayerTest.savedDownloads;
import static com.free.cast.listen.one.PlayerTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calteto.android.freecast.R;
import com.free.cast.listen.one.object.CastObject;
import com.free.cast.listen.one.object.ProgramObject;
import com.free.cast.listen.one.object.util.DownloadCastArrayListUtil;
import com.free.cast.listen.one.service.DownloadService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

/** Issue 10: the download queue, the worker, its notifications and MyCast's download view. */
public class DownloadTest extends HostTest {

	/**
	 * The network under the media downloads: each read of a media body waits for a permit, so a
	 * test can hold a download part way, as a slow connection would. Open unless a test holds it.
	 */
	static final Semaphore network = new Semaphore(Integer.MAX_VALUE);
	/** The media server as a plain one: no ranges, and no length (a chunked body). Off unless a test sets it. */
	static boolean plainServer;
	/**
	 * Controller of the MyCast activity that myCastDownloads started last, kept so a test can
	 * pause and resume it.
	 */
	static ActivityController<MyCastActivity> myCast;

	static {
		try {
			// Must be created before the factory is installed, so it carries the built-in http
			// handler.
			URL plain = new URL("http://app.example/");
			// A JVM accepts only one stream handler factory, which is why this runs once per class
			// load. Returning null for other protocols leaves their default handlers in place.
			URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) throws IOException {
					// The spec's protocol matches plain's, so the new URL takes plain's built-in
					// handler and keeps the spec's own host and path. Opening it therefore does
					// not come back into this factory.
					URLConnection c = new URL(plain, u.toExternalForm()).openConnection();
					return u.getPath().startsWith("/media/") ? new Slow((HttpURLConnection) c) : c;
				}
			});
		} catch (IOException e) {
			// Wraps the MalformedURLException that the first constructor can throw, failing class
			// initialisation.
			throw new AssertionError(e);
		}
	}

	/**
	 * Forwards each method it overrides to the wrapped connection; every other HttpURLConnection
	 * method keeps the base class behaviour on this wrapper.
	 */
	static class Slow extends HttpURLConnection {
		final HttpURLConnection c;

		Slow(HttpURLConnection c) {
			// The superclass gets the same URL, so getURL on the wrapper matches the real
			// connection.
			super(c.getURL());
			this.c = c;
		}

		/**
		 * With plainServer set, a resume request goes out without its range, so the server answers
		 * with the whole body from byte 0.
		 */
		@Override public void setRequestProperty(String key, String value) { if (!plainServer || !key.equals("Range")) c.setRequestProperty(key, value); }
		@Override public void setConnectTimeout(int timeout) { c.setConnectTimeout(timeout); }
		@Override public void setReadTimeout(int timeout) { c.setReadTimeout(timeout); }
		@Override public void connect() throws IOException { c.connect(); }
		@Override public void disconnect() { c.disconnect(); }
		@Override public boolean usingProxy() { return c.usingProxy(); }
		@Override public int getResponseCode() throws IOException { return c.getResponseCode(); }
		/**
		 * -1 means an unknown length, the same as a chunked response with no Content-Length
		 * header.
		 */
		@Override public int getContentLength() { return plainServer ? -1 : c.getContentLength(); }
		@Override public String getHeaderField(String name) { return c.getHeaderField(name); }

		@Override
		public InputStream getInputStream() throws IOException {
			// Only read(byte[], int, int) is gated. A single-byte read goes straight to the inner
			// stream through FilterInputStream.
			return new FilterInputStream(c.getInputStream()) {
				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					// Each call takes one permit and never returns it, so the pool shrinks by one
					// per read until openNetwork tops it up.
					network.acquireUninterruptibly(); // a socket read does not end on an interrupt
					return super.read(b, off, len);
				}
			};
		}
	}

	static void holdNetwork() {
		// Leaves zero permits, so the next gated read of any download blocks until a permit is
		// released.
		network.drainPermits();
	}

	static void openNetwork() {
		// Refills to exactly Integer.MAX_VALUE. For example, with 3 permits left it releases
		// MAX_VALUE - 3, which cannot overflow, and any blocked reader wakes up.
		network.release(Integer.MAX_VALUE - network.availablePermits());
	}

	@After
	public void closeScreens() {
		// Opened first so no worker is left stuck in a read after the test; plainServer is reset
		// so the next test sees a normal server.
		openNetwork();
		plainServer = false;
		new PlayerTest().closeScreens();
	}

	/** Program 1001's page as Hot100 opens it; its cast tab once loaded. */
	static ListView castTabOf1001() {
		ProgramObject p = new ProgramObject();
		p.setProgramId("1001");
		p.setProgramName("오늘의 뉴스쇼");
		// Menu index 0 opens the page on its cast tab, which is where the list below lives.
		CastActivity page = start(CastActivity.class, new Intent(app(), CastActivity.class)
				.putExtra(CastActivity.INTENT_EXTRA_KEY_PROGRAM_OBJECT, p).putExtra(CastActivity.INTENT_EXTRA_KEY_SELECTED_MENU_INDEX, 0));
		ListView list = page.findViewById(R.id.cast_tab_listview);
		// The tab fills from a request off the main thread, so the test waits until the adapter
		// exists and has at least one row.
		await("cast tab", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	static void tapDownload(ListView castTab, int row) {
		// Passing a null convertView makes the adapter inflate a fresh row, so the click reaches a
		// listener bound to the current data for that position.
		click(castTab.getAdapter().getView(row, null, castTab).findViewById(R.id.row_program_cast_download_imageview));
	}

	/**
	 * MyCast's download view. MyCast is a tab of MenuTabActivity; Robolectric's LocalActivityManager
	 * does not create tab contents, so it is started as the tab host would start it.
	 */
	static ListView myCastDownloads() {
		// setup() runs create, start and resume, which sets MyCastActivity.instance used just
		// below.
		myCast = Robolectric.buildActivity(MyCastActivity.class, new Intent(app(), MyCastActivity.class)).setup();
		PlayerTest.controllers.add(myCast);
		// The download button switches MyCast to its download list before that list is returned.
		click(MyCastActivity.instance.findViewById(R.id.mycast_download_imagebutton));
		return MyCastActivity.instance.findViewById(R.id.mycast_download_view_cast_listview);
	}

	static View row(ListView list, String castId) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (castId.equals(((CastObject) list.getAdapter().getItem(i)).getCastId())) {
				// Builds a new view from the adapter's current data rather than reading a view
				// that is on screen. A missing id fails with an AssertionError instead of
				// returning null.
				return list.getAdapter().getView(i, null, list);
			}
		}
		throw new AssertionError("no row for " + castId);
	}

	static String rowText(ListView list, String castId, int id) {
		TextView t = row(list, castId).findViewById(id);
		// Returns null when either the text view or its direct parent is not VISIBLE; higher
		// ancestors are not checked.
		return t.getVisibility() == View.VISIBLE && ((View) t.getParent()).getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}

	static List<String> queued() {
		List<String> ids = new ArrayList<>();
		// Ids in the order of the service's in-memory list.
		for (CastObject c : AppApplication.getDownloadService().getDownloadCastArrayList()) {
			ids.add(c.getCastId());
		}
		return ids;
	}

	static CastObject queued(String castId) {
		// Reads the saved list on every call, so it reflects only what has been persisted. It
		// returns null when the id is absent.
		for (CastObject c : DownloadCastArrayListUtil.loadData(app())) {
			if (c.getCastId().equals(castId)) {
				return c;
			}
		}
		return null;
	}

	static void awaitDownloaded(String castId) {
		await(castId + " downloaded", () -> queued(castId) != null && queued(castId).isDownloadCompleted());
	}

	static View notificationView(int id) {
		Notification n = shadowOf(notifications()).getNotification(id);
		// The RemoteViews layout is inflated into a FrameLayout parent so its child ids can be
		// looked up; null when no notification has that id.
		return n == null ? null : n.contentView.apply(app(), new FrameLayout(app()));
	}

	static String notificationText(int id, int view) {
		View v = notificationView(id);
		return v == null ? null : ((TextView) v.findViewById(view)).getText().toString();
	}

	static String megabytes(long length) {
		// Divides by 1024 twice and keeps one decimal in the default locale. For example, 104857
		// bytes gives 0.0999..., which prints as "0.1 MB".
		return String.format("%.1f", length / 1024f / 1024f) + " MB";
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void bindLoadsTheSavedListAndDropsCompletedCastsWhoseFileIsGone() throws Exception {
		CastObject gone = completed("50002");
		savedDownloads(completed("50003"), gone, cast("50004"));
		// The saved list still marks 50002 as completed, but its file no longer exists.
		DownloadService.getCastFile(gone).delete();
		// left by the intro's one-time move of old downloads
		app().getSharedPreferences("freecastlisten_preference", 0).edit().putBoolean("PREFERENCE_KEY_VERSION_UPGRADE_MP3_FILE_RENAME", true).commit();

		// 50004 is not completed, so it stays in the queue without a file; only the completed cast
		// whose file is gone is dropped.
		awaitServices();
		assertEquals(Arrays.asList("50003", "50004"), queued());
		assertNull(queued("50002"));
	}

	@Test
	public void downloadButtonMakesTheFolderQueuesTheCastOnceAndLogsTheClick() throws Exception {
		// The cast folder is made by the services starting, not by the first download.
		assertFalse(DownloadService.getCastFolder().exists());
		awaitServices();
		assertTrue(DownloadService.getCastFolder().isDirectory());

		ListView castTab = castTabOf1001();
		// Marks the stub log position so only requests made after this point are searched.
		long seq = logSeq();
		tapDownload(castTab, 0);
		assertEquals(Arrays.asList("50045"), queued());
		awaitRequest(seq, "/cast365/api/v2/log_download.asp?c_idx=50045");
		// A second tap on a cast already queued only shows a toast and leaves the queue unchanged.
		tapDownload(castTab, 0);
		assertEquals("My Cast > 다운로드 메뉴에서 확인해 주세요.", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("50045"), queued());

		// Registers stats for external storage with only 100 available blocks, which the app's
		// free-space check refuses.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 100, 100);
		tapDownload(castTab, 1);
		assertEquals("휴대폰 내 저장공간이 부족합니다.\n저장공간 확보 후 다시 시도해 주세요.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(Arrays.asList("50045"), queued());
	}

	@Test
	public void downloadButtonWithoutStorageToasts() throws Exception {
		// With storage removed, the tap must stop before anything is queued.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		awaitServices();
		tapDownload(castTabOf1001(), 0);
		assertEquals("저장할 수 있는 공간이 없습니다.", ShadowToast.getTextOfLatestToast());
		assertTrue(queued().isEmpty());
	}

	@Test
	public void aFullQueueOfOneHundredTakesNoMore() throws Exception {
		CastObject[] hundred = new CastObject[100];
		for (int i = 0; i < 100; i++) {
			hundred[i] = cast("50001");
			// Distinct ids 60000 to 60099 give 100 separate entries copied from one cast.
			hundred[i].setCastId(String.valueOf(60000 + i));
		}
		savedDownloads(hundred);
		awaitServices();
		tapDownload(castTabOf1001(), 0);
		assertEquals("더 이상 등록할 수 없습니다.\n리스트 삭제 후 이용해 주세요",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(100, queued().size());
		assertFalse(queued().contains("50045"));
	}

	@Test
	public void workerResumesAPartFetchesTheProgramIdAndItsCompletionNotificationOpensThePlayer() throws Exception {
		// queued by an older version, without its program id, and broken off after 10000 bytes
		CastObject old = cast("50001");
		// With no program id, the worker has to ask broadcast.asp for it before fetching the
		// media.
		old.setProgramId(null);
		old.setClickDownload(true);
		byte[] media = bytes(old.getMp3Url());
		File file = DownloadService.getCastFile(old);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Leaves a 10000-byte part file, so the resumed request must ask for bytes from offset
			// 10000.
			out.write(media, 0, 10000);
		}
		savedDownloads(old);
		awaitServices();

		ListView downloads = myCastDownloads();
		View retry = row(downloads, "50001").findViewById(R.id.row_download_cast_download_imageview);
		assertEquals(R.drawable.btn_down_on, image(retry));
		long seq = logSeq();
		click(retry);
		assertEquals(Arrays.asList("50001"), queued()); // queued once
		awaitDownloaded("50001");

		List<String> sent = new ArrayList<>();
		for (String line : get("http://app.example/stub/log?since=" + seq).split("\n")) {
			// The -1 limit keeps trailing empty fields, so a request without a Range value still
			// has a field 7.
			String[] f = line.split("\t", -1);
			if (f.length > 7 && (f[4].equals("/cast365/api/v2/broadcast.asp") && f[5].equals("c_idx=50001") || f[4].equals("/media/50001.mp3"))) {
				sent.add(f[4] + " " + f[7]);
			}
		}
		// The program lookup comes first and carries no range; the media request then resumes at
		// 10000.
		assertEquals(Arrays.asList("/cast365/api/v2/broadcast.asp ", "/media/50001.mp3 bytes=10000-"), sent.subList(0, 2));
		assertArrayEquals(media, Files.readAllBytes(file.toPath()));
		CastObject done = queued("50001");
		assertEquals("1001", done.getProgramId());
		assertEquals(megabytes(media.length), done.getFileSize());
		// the open list takes only the percent from the worker; the size shows when MyCast is shown again
		myCast.pause().resume();
		assertEquals(megabytes(media.length), rowText(downloads, "50001", R.id.row_download_cast_filesize_textview));

		assertNull(shadowOf(notifications()).getNotification(DownloadService.NOTIFICATION_DOWNLOADING_ID));
		assertEquals(old.getTitle(), notificationText(DownloadService.NOTIFICATION_COMPLETION_ID, R.id.notification_completion_title_textview));
		// The completion notification's PendingIntent is unwrapped into the intent it would
		// launch.
		Intent open = shadowOf(shadowOf(notifications()).getNotification(DownloadService.NOTIFICATION_COMPLETION_ID).contentIntent).getSavedIntent();
		start(BroadCastActivity.class, open);
		awaitPlaying("50001");
		assertTrue(mps().isFilePlay());
	}

	@Test
	public void theCompletionNotificationOfASecondDownloadOpensThePlayerOnThatCast() throws Exception {
		awaitServices();
		ListView castTab = castTabOf1001();
		tapDownload(castTab, 0);
		tapDownload(castTab, 1);
		awaitDownloaded("50045");
		awaitDownloaded("50044");
		// The completion notification reuses a single id, so it shows the most recent cast.
		assertEquals(cast("50044").getTitle(), notificationText(DownloadService.NOTIFICATION_COMPLETION_ID, R.id.notification_completion_title_textview));
		start(BroadCastActivity.class, shadowOf(shadowOf(notifications()).getNotification(DownloadService.NOTIFICATION_COMPLETION_ID).contentIntent).getSavedIntent());
		awaitPlaying("50044");
	}

	@Test
	public void myCastDownloadViewListsPlaysAndDeletesTheCheckedOnes() throws Exception {
		savedDownloads(completed("50003"), cast("50004"), completed("50002"));
		awaitServices();
		ListView downloads = myCastDownloads();
		assertEquals(3, downloads.getAdapter().getCount());
		assertEquals("0.1 MB", rowText(downloads, "50003", R.id.row_download_cast_filesize_textview));
		// The size is hidden for a cast that is not yet downloaded.
		assertNull(rowText(downloads, "50004", R.id.row_download_cast_filesize_textview));
		assertEquals(R.drawable.btn_down_on, image(row(downloads, "50004").findViewById(R.id.row_download_cast_download_imageview)));

		// Position 2 is 50002 because the view keeps the saved order.
		shadowOf(downloads).performItemClick(2);
		Intent play = shadowOf(MyCastActivity.instance).getNextStartedActivity();
		assertEquals("50002", ((CastObject) play.getSerializableExtra(BroadCastActivity.INTENT_EXTRA_KEY_CAST_OBJECT)).getCastId());
		start(BroadCastActivity.class, play);
		awaitPlaying("50002");
		assertTrue(mps().isFilePlay());

		View delete = MyCastActivity.instance.findViewById(R.id.mycast_download_view_delete_imagebutton);
		View all = MyCastActivity.instance.findViewById(R.id.mycast_download_view_all_select_imagebutton);
		View cancel = MyCastActivity.instance.findViewById(R.id.mycast_download_view_del_cancel_imagebutton);
		// The first press of delete only enters selection mode; with checks set, a second press
		// asks for confirmation.
		click(delete);
		assertEquals(View.VISIBLE, all.getVisibility());
		click(all);
		for (int i = 0; i < 3; i++) {
			assertTrue(downloads.getAdapter().getView(i, null, downloads).findViewById(R.id.row_download_cast_checkbox_imageivew).isSelected());
		}
		click(cancel);
		assertEquals(View.GONE, all.getVisibility());
		assertEquals(View.GONE, row(downloads, "50002").findViewById(R.id.row_download_cast_checkbox_imageivew).getVisibility());

		click(delete);
		click(row(downloads, "50002").findViewById(R.id.row_download_cast_checkbox_imageivew));
		click(row(downloads, "50003").findViewById(R.id.row_download_cast_checkbox_imageivew));
		click(delete);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("선택한 캐스트를 삭제하시겠습니까?", shadowOf(confirm).getMessage().toString());
		click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
		// Deleting the cast that is playing also releases the player.
		assertNull(mps().getMediaPlayer());
		assertFalse(DownloadService.getCastFile(completed("50002")).exists());
		assertFalse(DownloadService.getCastFile(completed("50003")).exists());
		assertEquals(1, downloads.getAdapter().getCount());
		// the worker starts again on what is left
		awaitDownloaded("50004");
		assertEquals(Arrays.asList("50004"), queued());
	}

	@Test
	public void progressNotificationFollowsTheDownloadAndItsCancelButtonDropsThatCast() throws Exception {
		// The network is held before any download starts, so the worker stops at its first read.
		holdNetwork();
		awaitServices();
		ListView castTab = castTabOf1001();
		tapDownload(castTab, 0);
		tapDownload(castTab, 1);
		ListView downloads = myCastDownloads();
		// The notification appears at 0% while the first read is still blocked.
		await("progress notification", () -> "0%".equals(notificationText(DownloadService.NOTIFICATION_DOWNLOADING_ID, R.id.notification_downloading_rate_textview)));
		assertEquals("오늘의 뉴스쇼 45회 - 인터뷰 특집", notificationText(DownloadService.NOTIFICATION_DOWNLOADING_ID, R.id.notification_downloading_title_textview));

		Thread.sleep(1600);
		// Exactly one read is let through, so the part file gets some bytes but cannot finish.
		network.release(1);
		await("percent shown", () -> rowText(castTab, "50045", R.id.row_download_percent) != null);
		String percent = rowText(castTab, "50045", R.id.row_download_percent);
		assertEquals(percent, rowText(downloads, "50045", R.id.row_download_percent));
		// The notification shows the same percent as the lists, without the parentheses.
		assertEquals(percent, "(" + notificationText(DownloadService.NOTIFICATION_DOWNLOADING_ID, R.id.notification_downloading_rate_textview) + ")");

		File partial = DownloadService.getCastFile(queued("50045"));
		assertTrue(partial.length() > 0);
		// The worker thread is taken before the cancel so the test can check later that this same
		// thread ends.
		Thread worker = ReflectionHelpers.getField(AppApplication.getDownloadService(), "downloader");
		click(notificationView(DownloadService.NOTIFICATION_DOWNLOADING_ID).findViewById(R.id.notification_exit_image_button));
		assertEquals("다운로드가 취소되었습니다.", ShadowToast.getTextOfLatestToast());
		assertFalse(partial.exists());
		assertNull(queued("50045"));
		assertNull(shadowOf(notifications()).getNotification(DownloadService.NOTIFICATION_DOWNLOADING_ID));
		assertEquals(1, downloads.getAdapter().getCount());

		// The cancelled worker may still be blocked in a read; opening the network lets that read
		// return.
		openNetwork();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the receiver restarts the worker after 1 s
		awaitDownloaded("50044");
		// The cancelled cast's part file is not written again once the worker runs on.
		assertFalse(partial.exists());
		assertEquals(Arrays.asList("50044"), queued());
		await("the stopped worker ends", () -> !worker.isAlive());
	}

	@Test
	public void aResumeFromAServerWithoutRangesOrLengthsEndsWithTheWholeFile() throws Exception {
		CastObject c = cast("50001");
		byte[] media = bytes(c.getMp3Url());
		File file = DownloadService.getCastFile(c);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(media, 0, 10000);
		}
		savedDownloads(c);
		// Set before the services start, so even the first media request goes out without a range
		// and gets no length back.
		plainServer = true;
		awaitServices();
		click(row(myCastDownloads(), "50001").findViewById(R.id.row_download_cast_download_imageview));
		awaitDownloaded("50001");
		// The server sends the whole body from byte 0, so a correct result shows the part was not
		// simply appended to.
		assertArrayEquals(media, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void aFailedDownloadToastsOnceAndWaitsForTheUser() throws Exception {
		CastObject gone = cast("50001");
		// An unknown media path, so the fetch fails.
		gone.setMp3Url("http://app.example/media/gone.mp3");
		savedDownloads(gone);
		awaitServices();
		PlayerTest.controllers.add(openTabs());
		long seq = logSeq();
		click(row(myCastDownloads(), "50001").findViewById(R.id.row_download_cast_download_imageview));
		await("error toast", () -> "다운로드 중 오류가 발생하여 다운로드가 중단되었습니다.\nMyCast > 다운로드 리스트에서 재 다운로드 하시기 바랍니다.".equals(ShadowToast.getTextOfLatestToast()));
		Thread.sleep(1000);
		// Checked one second later: the worker made exactly one request and did not retry on its
		// own.
		assertEquals(1, Collections.frequency(PlayerTest.requests(seq), "/media/gone.mp3"));
	}
}
