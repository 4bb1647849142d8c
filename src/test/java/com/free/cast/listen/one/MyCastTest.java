/*
 * Tests the MyCast tab: the subscription list refreshed from the server, its two sort orders and
 * unsubscribing, the removal offered for ended programs, the recently viewed list, and the
 * sub-view buttons offline. open() reaches the tab through the inherited openTab and keeps the tab
 * screen and the MyCast activity in fields for the helpers. Most helpers find views inside the
 * current sub-view. answer() checks a dialog's message, presses a button and lays out again. Rows
 * are read and clicked with SearchTest's helpers.
 */
package com.free.cast.listen.one;

import static com.free.cast.listen.one.SearchTest.clickRow;
import static com.free.cast.listen.one.SearchTest.played;
import static com.free.cast.listen.one.SearchTest.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.androidquery.callback.AjaxCallback;
import com.calteto.android.freecast.R;
import com.free.cast.listen.one.object.CastObject;
import com.free.cast.listen.one.object.FavoritesArrayList;
import com.free.cast.listen.one.object.ProgramObject;
import com.free.cast.listen.one.object.util.FavoritesArrayListUtil;
import com.free.cast.listen.one.object.util.LastViewCastArrayListUtil;
import com.free.cast.listen.one.service.DownloadService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/** Issue 11: the MyCast tab (tab "3"), subscriptions and recently viewed; host set-up as in SearchTest. */
public class MyCastTest extends HostTest {

	/**
	 * Both fields are set only by open(), so every helper that uses them needs open() to have run
	 * first.
	 */
	private MenuTabActivity menu;
	private MyCastActivity myCast;

	/** Subscribes as the program page does, with what the list row knew then. */
	private static void subscribe(String id, String name, String updateDate) {
		// Only the id, name and update date known at subscribe time are saved. The thumbnail and
		// on-air state come later from the server's answer.
		ProgramObject program = new ProgramObject();
		program.setProgramId(id);
		program.setProgramName(name);
		program.setProgramUpdateDate(updateDate);
		FavoritesArrayListUtil.saveData(RuntimeEnvironment.getApplication(), program);
		try {
			// Without the pause, two subscriptions could share a millisecond, and the
			// subscribe-date order would not be fixed.
			Thread.sleep(5); // subscribe dates are kept to the millisecond
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private void open() {
		menu = openTab(MenuTabActivity.MENU_MYCAST_INDEX);
		// "3" is the key of the MyCast tab in the LocalActivityManager, matching
		// MENU_MYCAST_INDEX.
		myCast = (MyCastActivity) menu.getLocalActivityManager().getActivity("3");
	}

	private View view(int id) {
		return myCast.findViewById(id);
	}

	private View favorites(int id) {
		return view(R.id.mycast_favorites_view).findViewById(id);
	}

	private ListView favoritesList() {
		return (ListView) favorites(R.id.mycast_favorites_program_listview);
	}

	private String titles() {
		ListView list = favoritesList();
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each title is followed by ';', so an empty list gives "" and two rows give "A;B;".
			out.append(rowText(list, i, R.id.row_program_title_textview)).append(';');
		}
		return out.toString();
	}

	private int shown() {
		// The result is the id of the flipper's current child, compared with the sub-view layout
		// ids.
		return ((ViewFlipper) view(R.id.mycast_viewflipper)).getCurrentView().getId();
	}

	private AlertDialog answer(String message, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is checked before the press, so a wrong dialog fails here rather than being
		// answered.
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		// layout() lets the list redraw after the button's effect before the caller reads it.
		layout();
		return dialog;
	}

	@Test
	public void subscriptionsRefreshFromTheServerAreSavedAndSorted() {
		// All three start with stale names and dates, so the titles below can only come from the
		// server's answer.
		subscribe("1001", "옛 이름", "2014-07-01");
		subscribe("9999", "끝난 방송", "2014-05-01");
		subscribe("1056", "Jazz Night", "2014-06-01");
		int seq = logSeq();
		open();
		await("refreshed", () -> favoritesList().getAdapter() != null && titles().startsWith("오늘의 뉴스쇼;"));
		// The ids go newest subscription first, which is the reverse of the order above. The comma
		// between them may appear raw or URL-encoded as %2C.
		assertTrue(logSince(seq).matches("(?s).*favorites_recent.asp\\? p_idx=1056(,|%2C)9999(,|%2C)1001\n.*"));

		// by update date, newest first; the server's name, date and new icon
		assertEquals("오늘의 뉴스쇼;Jazz Night;끝난 방송;", titles());
		// Row 0 is the refreshed 1001, with the server's date and its new icon visible.
		View row = favoritesList().getAdapter().getView(0, null, favoritesList());
		assertEquals("최근등록일: 2014-07-21", ((TextView) row.findViewById(R.id.row_program_regdate_textview)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.row_program_up_icon_imageview).getVisibility());
		FavoritesArrayList saved = FavoritesArrayListUtil.loadData(myCast);
		assertEquals("http://app.example/img/program/1001.png", saved.stream().filter(p -> p.getProgramId().equals("1001")).findFirst().get().getProgramThumb());
		// The server's answer is saved back. The ended program is marked "N", and a program the
		// answer gives no on-air time for keeps null.
		assertEquals("N", saved.stream().filter(p -> p.getProgramId().equals("9999")).findFirst().get().getOnAirTime());
		assertNull(saved.stream().filter(p -> p.getProgramId().equals("1056")).findFirst().get().getOnAirTime());

		// by subscribe date, newest first
		favorites(R.id.mycast_favorites_order_imagebutton).performClick();
		assertEquals("Jazz Night;끝난 방송;오늘의 뉴스쇼;", titles());
		// The same button toggles back to the update-date order.
		favorites(R.id.mycast_favorites_order_imagebutton).performClick();
		assertEquals("오늘의 뉴스쇼;Jazz Night;끝난 방송;", titles());
	}

	@Test
	public void aFailedRefreshIsNotSentAgainAndAgain() throws Exception {
		subscribe("1001", "오늘의 뉴스쇼", "2014-07-21");
		// Two answers are broken because the list is requested both on create and on resume.
		AtomicInteger broken = IntroTest.breakAnswers("favorites_recent.asp", 2, answer -> "<html>busy</html>");
		int seq = logSeq();
		open(); // asks on create and on resume
		// After both broken answers have arrived, the test waits one more second to give any retry
		// time to show up.
		await("both answers broken", () -> broken.get() == 2);
		long end = System.currentTimeMillis() + 1000;
		await("a second", () -> System.currentTimeMillis() > end);
		// split with limit -1 keeps trailing pieces, so the number of pieces minus one counts the
		// occurrences. Exactly 2 means no request was repeated.
		assertEquals(2, logSince(seq).split("favorites_recent.asp", -1).length - 1);
	}

	@Test
	public void unsubscribingTheLastRowShowsTheEmptyText() {
		subscribe("1001", "오늘의 뉴스쇼", "2014-07-21");
		subscribe("1056", "Jazz Night", "2014-06-19");
		open();
		await("list", () -> favoritesList().getAdapter() != null && favoritesList().getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, favorites(R.id.mycast_favorites_order_layout).getVisibility());

		// Row 0's bookmark is pressed twice, and the counts fall from 2 to 1 and then 0, both in
		// the adapter and in storage.
		for (int left = 1; left >= 0; left--) {
			favoritesList().getAdapter().getView(0, null, favoritesList()).findViewById(R.id.row_program_bookmark_check_imagebutton).performClick();
			assertEquals("구독이 취소되었습니다.", ShadowToast.getTextOfLatestToast());
			assertEquals(left, favoritesList().getAdapter().getCount());
			assertEquals(left, FavoritesArrayListUtil.loadData(myCast).size());
		}
		assertEquals(View.VISIBLE, favorites(R.id.mycast_none_list_textview).getVisibility());
		// With no rows left, the sort controls are hidden and the empty text is shown.
		assertEquals(View.GONE, favorites(R.id.mycast_favorites_order_layout).getVisibility());
	}

	@Test
	public void anEndedProgramOffersRemovalAnyOtherOpensTheProgram() {
		subscribe("1001", "오늘의 뉴스쇼", "2014-07-21");
		subscribe("9999", "끝난 방송", "2014-05-01");
		open();
		// onCreate and onResume both ask for the update dates; both answers must be in before a removal.
		await("refreshed", () -> AjaxCallback.getActiveCount() == 0 && favoritesList().getAdapter() != null && "N".equals(((ProgramObject) favoritesList().getAdapter().getItem(1)).getOnAirTime()));

		int seq = logSeq();
		// Row 1 is the ended program, whose on-air time of "N" turns a tap into the removal
		// question.
		clickRow(favoritesList(), 1);
		answer("해당 방송은 서비스가 종료되었습니다.\n구독목록에서 삭제하시겠습니까?", AlertDialog.BUTTON_POSITIVE);
		assertEquals("오늘의 뉴스쇼;", titles());
		assertEquals(1, FavoritesArrayListUtil.loadData(myCast).size());

		clickRow(favoritesList(), 0);
		Intent program = shadowOf(myCast).getNextStartedActivity();
		// assertOpensProgramPage is inherited. It checks the program id, the tab index the page
		// returns to, and the log sent since the mark.
		assertOpensProgramPage(program, "1001", MenuTabActivity.MENU_MYCAST_INDEX, seq);
	}

	@Test
	public void removingTheLastEndedProgramEmptiesTheList() {
		subscribe("9999", "끝난 방송", "2014-05-01");
		open();
		// onCreate and onResume both ask for the update dates; both answers must be in before a removal.
		await("refreshed", () -> AjaxCallback.getActiveCount() == 0 && favoritesList().getAdapter() != null && "N".equals(((ProgramObject) favoritesList().getAdapter().getItem(0)).getOnAirTime()));

		clickRow(favoritesList(), 0);
		answer("해당 방송은 서비스가 종료되었습니다.\n구독목록에서 삭제하시겠습니까?", AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, favoritesList().getAdapter().getCount());
		assertEquals(View.VISIBLE, favorites(R.id.mycast_none_list_textview).getVisibility());
	}

	@Test
	public void recentlyViewedPlaysDeletesAndQueuesDownloads() throws Exception {
		// played records two last-view casts, with 50044 at a saved position of 120000 ms.
		played("50045", 0);
		played("50044", 120000);
		File saved = DownloadService.getCastFile(LastViewCastArrayListUtil.loadData(RuntimeEnvironment.getApplication()).stream()
				.filter(c -> c.getCastId().equals("50045")).findFirst().get());
		saved.getParentFile().mkdirs();
		// An empty file at 50045's download path is enough for that cast to count as on storage.
		saved.createNewFile();
		open();
		view(R.id.mycast_cast_imagebutton).performClick();
		assertEquals(R.id.mycast_lastview_view, shown());
		ListView list = view(R.id.mycast_lastview_view).findViewById(R.id.mycast_last_view_cast_listview);
		assertEquals(2, list.getAdapter().getCount());
		// Row 0 is 50044, the cast played most recently.
		assertEquals("오늘의 뉴스쇼 44회 - 경제 전망", rowText(list, 0, R.id.row_lastview_cast_title_textview));
		assertEquals("오늘의 뉴스쇼", rowText(list, 0, R.id.row_lastview_cast_name_textview));

		// audio, nothing loaded: resume from the saved position
		int seq = logSeq();
		clickRow(list, 0);
		// The cast is audio, nothing is loaded and a position is saved, so the resume question is
		// asked.
		answer("마지막 재생 위치부터 이어듣기가 가능합니다.\n이어듣기 하시겠습니까?", AlertDialog.BUTTON_POSITIVE);
		Intent player = shadowOf(myCast).getNextStartedActivity();
		assertEquals(BroadCastActivity.class.getName(), player.getComponent().getClassName());
		// The saved 120000 ms travels to the player in the CastObject extra.
		assertEquals(120000, ((CastObject) player.getSerializableExtra("INTENT_EXTRA_KEY_CAST_OBJECT")).getSeekToTime());

		// video: an external viewer
		clickRow(list, 1);
		Intent video = shadowOf(myCast).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("http://app.example/media/50045.mp4", video.getDataString());
		// The video row's play log is checked after both taps, using the mark set before them.
		awaitLog(seq, "log_cast.asp?c_idx=50045");

		// a row's download button queues the cast
		list.getAdapter().getView(0, null, list).findViewById(R.id.row_lastview_cast_download_imageview).performClick();
		// The download button adds 50044 to the download service's queue.
		assertTrue(AppApplication.getDownloadService().getDownloadCastArrayList().stream().anyMatch(c -> c.getCastId().equals("50044")));
		awaitLog(seq, "log_download.asp?c_idx=50044");
		// while it downloads, the cast already on storage still shows as downloaded
		myCast.setDownloadViewResume();
		ImageView savedIcon = list.getAdapter().getView(1, null, list).findViewById(R.id.row_lastview_cast_download_imageview);
		// The file created earlier keeps row 1 showing the downloaded icon, even while another
		// cast downloads.
		assertEquals(R.drawable.btn_down_off, shadowOf(savedIcon.getDrawable()).getCreatedFromResId());

		// delete mode, check row 1, confirm
		View delete = view(R.id.mycast_last_view_delete_imagebutton);
		// The first press enters delete mode; the second press below asks to delete the checked
		// rows.
		delete.performClick();
		assertEquals(View.VISIBLE, view(R.id.mycast_last_view_all_select_imagebutton).getVisibility());
		View check = list.getAdapter().getView(1, null, list).findViewById(R.id.row_lastview_cast_checkbox_imageivew);
		assertEquals(View.VISIBLE, check.getVisibility());
		check.performClick();
		delete.performClick();
		answer("선택한 캐스트를 삭제하시겠습니까?", AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, list.getAdapter().getCount());
		// Only 50044 remains, both in the list and in storage.
		assertEquals("50044", LastViewCastArrayListUtil.loadData(myCast).stream().map(CastObject::getCastId).collect(Collectors.joining(",")));

		// the loaded cast (first row) continues in the player
		AppApplication.getMediaPlayerService().netReqBroadCast((CastObject) list.getAdapter().getItem(0), 0);
		await("player", () -> AppApplication.getMediaPlayerService().getMediaPlayer() != null);
		clickRow(list, 0);
		Intent resume = shadowOf(myCast).getNextStartedActivity();
		assertEquals(BroadCastActivity.class.getName(), resume.getComponent().getClassName());
		// The continue extra, not a cast object, is what makes the player resume the loaded cast.
		assertTrue(resume.getBooleanExtra("INTENT_EXTRA_KEY_CONTINUE", false));
	}

	@Test
	public void subViewButtonsOfflineRefreshReEntryAndBack() {
		open();
		assertEquals(R.id.mycast_favorites_view, shown());
		// With no subscriptions, the favorites view shows its empty text.
		assertEquals(View.VISIBLE, favorites(R.id.mycast_none_list_textview).getVisibility());
		view(R.id.mycast_download_imagebutton).performClick();
		assertEquals(R.id.mycast_download_view, shown());

		// offline: recent and subscriptions ask to refresh; downloads stay reachable
		ConnectivityManager cm = (ConnectivityManager) myCast.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		String offline = "네트워크가 연결되지 않았습니다.\n연결 상태를 확인해 주세요.";
		view(R.id.mycast_favorites_imagebutton).performClick();
		// Offline, the favorites button only asks to refresh, and confirming while still offline
		// does not switch views.
		AlertDialog first = answer(offline, AlertDialog.BUTTON_POSITIVE);
		view(R.id.mycast_cast_imagebutton).performClick();
		AlertDialog second = answer(offline, AlertDialog.BUTTON_POSITIVE);
		// Confirming while still offline shows another dialog, so each press is asked again.
		assertTrue(second != first && ShadowAlertDialog.getLatestAlertDialog() != second); // still offline: asked again
		assertEquals(R.id.mycast_download_view, shown());
		shadowOf(cm).setActiveNetworkInfo(network);
		// With the network back, answering the pending dialog finally opens the recently viewed
		// view.
		answer(offline, AlertDialog.BUTTON_POSITIVE);
		assertEquals(R.id.mycast_lastview_view, shown());

		// re-entry: online shows the subscriptions, offline the downloads
		menu.getTabHost().setCurrentTab(MenuTabActivity.MENU_HOT100_INDEX);
		// Leaving the tab and coming back runs the re-entry choice, which depends only on whether
		// the network is up.
		menu.getTabHost().setCurrentTab(MenuTabActivity.MENU_MYCAST_INDEX);
		layout();
		assertEquals(R.id.mycast_favorites_view, shown());
		shadowOf(cm).setActiveNetworkInfo(null);
		menu.getTabHost().setCurrentTab(MenuTabActivity.MENU_HOT100_INDEX);
		menu.getTabHost().setCurrentTab(MenuTabActivity.MENU_MYCAST_INDEX);
		layout();
		assertEquals(R.id.mycast_download_view, shown());

		// Back: online to the Hot100 tab; offline, before any app info and with nothing playing, the app exits
		shadowOf(cm).setActiveNetworkInfo(network);
		myCast.onBackPressed();
		// Online, Back returns to the Hot100 tab.
		assertEquals(MenuTabActivity.MENU_HOT100_INDEX, menu.getTabHost().getCurrentTab());
		menu.getTabHost().setCurrentTab(MenuTabActivity.MENU_MYCAST_INDEX);
		shadowOf(cm).setActiveNetworkInfo(null);
		// Offline, with no app info cached and nothing playing, Back finishes the tab screen.
		myCast.onBackPressed();
		assertTrue(menu.isFinishing());
	}
}
