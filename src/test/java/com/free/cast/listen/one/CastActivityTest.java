/*
 * Host tests of CastActivity, the program page: opening from a list, the cast tab's rows, paging
 * and ordering, playing and downloading from a row, bookmarks with episode alerts, reviews with
 * nicknames, KakaoTalk sharing and navigation. Pages are opened with the intent extras the lists
 * use, and results are compared with the host: its request log read from a logSeq mark, its state
 * JSON and its cast_list answers. Rows are built fresh from the adapter each time they are read.
 */
package com.free.cast.listen.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calteto.android.freecast.R;
import com.free.cast.listen.one.object.CastObject;
import com.free.cast.listen.one.object.FavoritesArrayList;
import com.free.cast.listen.one.object.LastViewCastArrayList;
import com.free.cast.listen.one.object.ProgramObject;
import com.free.cast.listen.one.object.util.EpisodeArrayListUtil;
import com.free.cast.listen.one.object.util.FavoritesArrayListUtil;
import com.free.cast.listen.one.object.util.LastViewCastArrayListUtil;
import com.free.cast.listen.one.service.DownloadService;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class CastActivityTest extends HostTest {

	// ---------------------------------------------------------------- host-side helpers

	/** "path?query body" of every request logged after the mark. */
	static List<String> requestsSince(int mark) {
		// One request per line; an empty log still gives a single empty entry.
		return Arrays.asList(logSince(mark).split("\n"));
	}

	/**
	 * True only when one logged request contains every part; e.g. page=2 in one request and
	 * order=DESC in another gives false.
	 */
	static boolean requested(int mark, String... parts) {
		for (String r : requestsSince(mark)) {
			boolean all = true;
			for (String p : parts) {
				all &= r.contains(p);
			}
			if (all) {
				return true;
			}
		}
		return false;
	}

	static String reviewCount(String pid) throws Exception {
		int n = 0;
		// Counts the host's reviews with this p_idx and formats them like the review tab label,
		// e.g. three give 리뷰(3).
		JSONArray reviews = new JSONObject(get("http://app.example/stub/state")).getJSONArray("reviews");
		for (int i = 0; i < reviews.length(); i++) {
			n += pid.equals(reviews.getJSONObject(i).getString("p_idx")) ? 1 : 0;
		}
		return "리뷰(" + n + ")";
	}

	static int resId(Drawable d) {
		// The resource id the drawable was created from, which tells button states apart.
		return shadowOf(d).getCreatedFromResId();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Opens the program page the way the lists do: the program row and the list's menu index. */
	static CastActivity open(ProgramObject program, int menuIndex) {
		// The same two extras the lists send: the program row and the top-menu index the page
		// lights.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CastActivity.class);
		intent.putExtra("INTENT_EXTRA_KEY_PROGRAM_OBJECT", program);
		intent.putExtra("INTENT_EXTRA_KEY_SELECTED_MENU_INDEX", menuIndex);
		// setup brings the page to resumed; its host data arrives later, so callers await it.
		return Robolectric.buildActivity(CastActivity.class, intent).setup().get();
	}

	/**
	 * Only id and thumbnail are set; the page fetches the rest, as the first test shows with a
	 * null thumbnail.
	 */
	static ProgramObject program(String pid, String thumb) {
		ProgramObject p = new ProgramObject();
		p.setProgramId(pid);
		p.setProgramThumb(thumb);
		return p;
	}

	/** A program row as the lists give it: id, name, introduction and thumbnail. */
	static ProgramObject listed(String pid) {
		try {
			// Page 1, newest first; its top-level p_name, introduce and p_thumbnail describe the
			// program itself.
			JSONObject o = new JSONObject(get("http://app.example/cast365/api/v2/cast_list.asp?p_idx=" + pid + "&page=1&order=DESC"));
			ProgramObject p = program(pid, o.getString("p_thumbnail"));
			p.setProgramName(o.getString("p_name"));
			p.setIntroduce(o.getString("introduce"));
			return p;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the header, the cast list and the review count of a freshly opened page. */
	static CastActivity openLoaded(String pid, int menuIndex) {
		awaitServices();
		CastActivity a = open(listed(pid), menuIndex);
		TextView casts = a.findViewById(R.id.cast_activity_cast_tab_count_textview);
		TextView reviews = a.findViewById(R.id.cast_cativity_reply_count_textview);
		ListView list = a.findViewById(R.id.cast_tab_listview);
		// The count labels gain a parenthesis once their numbers arrive, and the cast list gets an
		// adapter with its first page.
		await("program page loaded", () -> casts.getText().toString().contains("(")
				&& reviews.getText().toString().contains("(") && list.getAdapter() != null);
		return a;
	}

	static View row(ListView list, int position) {
		// A null convertView builds a new view every time, so rows read after a change show
		// current data; earlier row views do not update.
		return list.getAdapter().getView(position, null, list);
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void openedFromAListShowsTheProgramMenuReviewCountAndIntroduction() throws Exception {
		awaitServices();
		// Program 1002 with no thumbnail, menu index 1.
		CastActivity a = open(program("1002", null), 1);
		ImageView thumb = a.findViewById(R.id.program_cast_thumb_imageview);
		TextView title = a.findViewById(R.id.program_cast_title_textview);
		TextView reviews = a.findViewById(R.id.cast_cativity_reply_count_textview);
		await("title", () -> title.getText().length() > 0);
		await("reviews", () -> reviews.getText().toString().contains("("));
		// The thumbnail comes from the server, told apart by its 120-pixel width.
		await("thumbnail", () -> thumb.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 120);

		JSONObject program = new JSONObject(get("http://app.example/cast365/api/v2/cast_list.asp?p_idx=1002&page=1&order=DESC"));
		assertEquals(program.getString("p_name"), title.getText().toString());
		assertEquals(program.getString("introduce"), text(a.getWindow().getDecorView(), R.id.program_cast_sub_title_textview));
		// Index 1 lights the second top button and leaves the first off.
		assertEquals(R.drawable.top_bg_on, resId(a.findViewById(R.id.top_menu2_imagebutton).getBackground()));
		assertEquals(R.drawable.top_bg1_off, resId(a.findViewById(R.id.top_menu1_imagebutton).getBackground()));
		assertEquals(reviewCount("1002"), reviews.getText().toString());

		// The info button shows the introduction in a dialog.
		a.findViewById(R.id.program_cast_info_imagebutton).performClick();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(program.getString("introduce"), shadowOf(info).getMessage().toString());
	}

	/**
	 * A viewed cast of program 1001 with its saved resume position.
	 */
	static CastObject cast(String castId, int seekToTime) {
		CastObject c = new CastObject();
		c.setCastId(castId);
		c.setProgramId("1001");
		c.setSeekToTime(seekToTime);
		return c;
	}

	static int imageRes(View row, int id) {
		return resId(((ImageView) row.findViewById(id)).getDrawable());
	}

	@Test
	public void inTouchModeThePageOpensAtItsTopAndTheReviewFormStillTakesFocus() {
		// Touch mode must be set before the page is built to affect its first layout.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		CastActivity a = openLoaded("1001", 0);
		layout();
		assertEquals(0, a.findViewById(R.id.cast_activity_scrollview).getScrollY());

		a.findViewById(R.id.cast_cativity_reply_count_textview).performClick();
		a.findViewById(R.id.reply_tab_write_layout_on_off_imagebutton).performClick();
		// requestFocus returns whether focus was taken, so the opened form's field must be
		// focusable in touch mode.
		assertTrue(a.findViewById(R.id.reply_tab_nickname_input_edittext).requestFocus());
	}

	@Test
	public void castTabListsCastsNewestFirstLoadsTheNextPageOnScrollAndFlipsTheOrder() {
		// local files keep their path in static fields, so methods of this class share them
		LastViewCastArrayListUtil.save(RuntimeEnvironment.getApplication(), new LastViewCastArrayList());
		// Cast 50044 counts as viewed; it is row 1 below, told apart by its title colour.
		LastViewCastArrayListUtil.saveData(RuntimeEnvironment.getApplication(), cast("50044", 0));
		CastActivity a = openLoaded("1001", 0);
		ListView list = a.findViewById(R.id.cast_tab_listview);

		// 45 is the program's total, while the first page holds 20 rows.
		assertEquals("캐스트(45)", text(a.getWindow().getDecorView(), R.id.cast_activity_cast_tab_count_textview));
		View video = row(list, 0);
		View viewed = row(list, 1);
		// Dates come in the form DateUtil.getDateAndDayOfWeek produces.
		assertEquals("2014.07.21 (월)", text(video, R.id.row_program_cast_date_textview));
		assertEquals(R.drawable.selector_row_video_btn_off, imageRes(video, R.id.row_program_cast_content_type_imageview));
		assertEquals(R.drawable.selector_row_sound_btn_off, imageRes(viewed, R.id.row_program_cast_content_type_imageview));
		// Viewed and unviewed titles differ in colour, compared as full ARGB ints.
		assertEquals(0xff111111, ((TextView) video.findViewById(R.id.row_program_cast_title_textview)).getCurrentTextColor());
		assertEquals(0xff6a7dcb, ((TextView) viewed.findViewById(R.id.row_program_cast_title_textview)).getCurrentTextColor());
		// A row not yet queued shows btn_down_on; a queued row shows btn_down_off, as the next
		// test checks.
		assertEquals(R.drawable.btn_down_on, imageRes(row(list, 2), R.id.row_program_cast_download_imageview));

		// Only requests after this mark count, so the first-page loads are ignored.
		int mark = logSeq();
		// Selecting 19, the last of 20 rows, loads page 2.
		list.setSelection(19);
		await("second page", () -> list.getAdapter().getCount() == 40);
		assertTrue(requested(mark, "cast_list.asp", "p_idx=1001", "page=2", "order=DESC"));

		ImageButton order = a.findViewById(R.id.cast_tab_order_imagebutton);
		// The order button reloads page 1 ascending, going from 40 rows back to 20 and changing
		// its icon.
		order.performClick();
		await("oldest first", () -> list.getAdapter().getCount() == 20
				&& "2014.06.07 (토)".equals(text(row(list, 0), R.id.row_program_cast_date_textview)));
		assertEquals(R.drawable.btn_beforecast, resId(order.getDrawable()));
		assertTrue(requested(mark, "cast_list.asp", "p_idx=1001", "page=1", "order=ASC"));
	}

	static void tapRow(ListView list, int position) {
		// Goes through the list's item click listener with the row view, position and id, as a tap
		// would.
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
	}

	static Intent nextStarted(CastActivity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void castRowPlaysAsInHot100AndItsDownloadButtonQueuesIt() {
		// Cast 50043 with resume position 120000, so tapping its row asks whether to resume.
		LastViewCastArrayListUtil.saveData(RuntimeEnvironment.getApplication(), cast("50043", 120000));
		CastActivity a = openLoaded("1001", 0);
		ListView list = a.findViewById(R.id.cast_tab_listview);

		// a cast heard before: resume dialog, then the player with the position and the list order
		tapRow(list, 2);
		AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(resume).getMessage().toString().startsWith("마지막 재생 위치부터"));
		// Idling the main looper runs the work queued by the click before the started activity is
		// read.
		resume.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent player = nextStarted(a);
		assertEquals(BroadCastActivity.class.getName(), player.getComponent().getClassName());
		CastObject played = (CastObject) player.getSerializableExtra("INTENT_EXTRA_KEY_CAST_OBJECT");
		assertEquals("50043", played.getCastId());
		// The player gets the saved position and the page's current order.
		assertEquals(120000, played.getSeekToTime());
		assertEquals("DESC", player.getStringExtra("INTENT_EXTRA_KEY_CAST_ACTIVITY_LIST_ORDERING"));

		// a video goes to an external viewer and is recorded as viewed
		tapRow(list, 0);
		Intent viewer = nextStarted(a);
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("video/*", viewer.getType());
		assertEquals(Uri.parse("http://app.example/media/50045.mp4"), viewer.getData());
		// The viewed video goes to the front of the last-viewed list.
		assertEquals("50045", LastViewCastArrayListUtil.loadData(a).get(0).getCastId());

		// the download button queues the cast; the downloader fetches it and the row follows
		int mark = logSeq();
		row(list, 1).findViewById(R.id.row_program_cast_download_imageview).performClick();
		DownloadService downloads = AppApplication.getDownloadService();
		// The cast is queued at index 0, and a fresh row already shows the off button.
		assertEquals("50044", downloads.getDownloadCastArrayList().get(0).getCastId());
		assertEquals(R.drawable.btn_down_off, imageRes(row(list, 1), R.id.row_program_cast_download_imageview));
		// The download runs in the service; at 100 the row hides its percent.
		await("download done", () -> downloads.getDownloadCastArrayList().get(0).getDownloadPercent() == 100);
		assertTrue(requested(mark, "/media/50044.mp3"));
		assertTrue(requested(mark, "log_download.asp", "c_idx=50044"));
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.layout_dowload_percent).getVisibility());
		// mid-way the downloader hands its percent to the open page the same way
		downloads.getDownloadCastArrayList().get(0).setDownloadPercent(42);
		// Calling the page's resume hook after setting 42 redraws the row from the queued cast's
		// percent.
		a.onResumeCastActivityCastTabView();
		assertEquals("(42%)", text(row(list, 1), R.id.row_download_percent));
	}

	static void awaitToast(String text) {
		// Toasts caused by host answers show up later, so their text is awaited.
		await("toast " + text, () -> text.equals(toast()));
	}

	@Test
	public void bookmarkSubscribesWithAlertsUnsubscribesAndAlertButtonsSendTheEpisodeFlag() throws Exception {
		// No subscriptions yet, so 1010 opens unbookmarked with alerts off.
		FavoritesArrayListUtil.saveAll(RuntimeEnvironment.getApplication(), new FavoritesArrayList());
		CastActivity a = openLoaded("1010", 1);
		ImageButton bookmark = a.findViewById(R.id.program_cast_bookmark_imagebutton);
		ImageButton alertOn = a.findViewById(R.id.btn_alarm_on);
		ImageButton alertOff = a.findViewById(R.id.btn_alarm_off);
		// The bookmark state is a string tag, "0" for off and "1" for on.
		assertEquals("0", bookmark.getTag());
		assertTrue(alertOff.isSelected());

		int mark = logSeq();
		// Subscribing saves at once, then turns alerts on with an episode.asp request, flag=I,
		// whose answer brings the second toast.
		bookmark.performClick();
		assertEquals("구독목록에 저장되었습니다.", toast());
		assertEquals("1", bookmark.getTag());
		assertEquals(R.drawable.btn_bookmark_on, resId(bookmark.getDrawable()));
		assertEquals("1010", FavoritesArrayListUtil.loadData(a).get(0).getProgramId());
		awaitToast("업데이트 시, 알림이 전송됩니다.");
		assertTrue(alertOn.isSelected() && !alertOff.isSelected());
		assertTrue(requested(mark, "episode.asp", "p_idx=1010", "device_id=" + DEVICE_ID, "flag=I"));
		assertTrue(EpisodeArrayListUtil.isExistEpisodePid(a, "1010"));

		alertOff.performClick();
		awaitToast("알림 전송이 취소되었습니다.");
		assertTrue(alertOff.isSelected() && !alertOn.isSelected());
		assertTrue(requested(mark, "episode.asp", "p_idx=1010", "flag=D"));
		assertFalse(EpisodeArrayListUtil.isExistEpisodePid(a, "1010"));

		alertOn.performClick();
		awaitToast("업데이트 시, 알림이 전송됩니다.");
		assertTrue(EpisodeArrayListUtil.isExistEpisodePid(a, "1010"));

		// a failed alert request changes neither the buttons nor the saved list
		IntroTest.breakAnswers("episode.asp", 1, answer -> "<html>busy</html>");
		// The broken answer is not the expected reply, so this change ends with the network-error
		// toast and no state change.
		alertOff.performClick();
		awaitToast(a.getString(R.string.network_error));
		assertTrue(alertOn.isSelected() && EpisodeArrayListUtil.isExistEpisodePid(a, "1010"));

		// Unsubscribing empties the favourites and resets the tag and icon.
		bookmark.performClick();
		assertEquals("구독이 취소되었습니다.", toast());
		assertEquals("0", bookmark.getTag());
		assertEquals(R.drawable.btn_bookmark_off, resId(bookmark.getDrawable()));
		assertTrue(FavoritesArrayListUtil.loadData(a).isEmpty());

		// at most 100 subscriptions
		FavoritesArrayList full = new FavoritesArrayList();
		// 100 saved subscriptions fill the list: another bookmark is refused, nothing is saved and
		// no episode.asp request is made.
		for (int i = 0; i < 100; i++) {
			full.add(program(String.valueOf(9000 + i), null));
		}
		FavoritesArrayListUtil.saveAll(a, full);
		int refused = logSeq();
		bookmark.performClick();
		assertEquals("더 이상 등록할 수 없습니다.", toast());
		assertEquals("0", bookmark.getTag());
		assertEquals(100, FavoritesArrayListUtil.loadData(a).size());
		// Idling first lets any request the click queued be logged before its absence is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(requested(refused, "episode.asp", "p_idx=1010"));
	}

	static String pref(CastActivity a, String key) {
		// The review preferences, where the registered nickname and member index are kept.
		return a.getSharedPreferences("PREFERENCE_NAME_REPLY", 0).getString(key, null);
	}

	@Test
	public void reviewsPageRegisterANicknamePostDeleteOnesOwnAndCancel() throws Exception {
		// the list pages on scroll and the tab shows the server's count
		CastActivity listed = openLoaded("1001", 0);
		listed.findViewById(R.id.cast_cativity_reply_count_textview).performClick();
		ListView reviews = listed.findViewById(R.id.reply_tab_reply_listview);
		await("first page", () -> reviews.getAdapter() != null && reviews.getAdapter().getCount() == 10);
		// Selecting row 9, the last of ten, asks for page 2.
		reviews.setSelection(9);
		await("second page", () -> reviews.getAdapter().getCount() > 10);
		assertEquals(reviewCount("1001"), text(listed.getWindow().getDecorView(), R.id.cast_cativity_reply_count_textview));

		// A second program, 1097, takes the posting and deleting.
		CastActivity a = openLoaded("1097", 1);
		a.findViewById(R.id.cast_cativity_reply_count_textview).performClick();
		View form = a.findViewById(R.id.reply_tab_reply_write_layout);
		View onOff = a.findViewById(R.id.reply_tab_write_layout_on_off_imagebutton);
		EditText nick = a.findViewById(R.id.reply_tab_nickname_input_edittext);
		EditText input = a.findViewById(R.id.reply_tab_reply_input_edittext);
		View saveNick = a.findViewById(R.id.reply_tab_reply_nickname_save_imagebutton);
		View post = a.findViewById(R.id.reply_tab_reply_save_imagebutton);
		ListView list = a.findViewById(R.id.reply_tab_reply_listview);
		// The on/off button toggles the form; the third press leaves it open.
		onOff.performClick();
		assertEquals(View.VISIBLE, form.getVisibility());
		onOff.performClick();
		assertEquals(View.GONE, form.getVisibility());
		onOff.performClick();

		input.setText("닉네임 없이");
		// Posting needs a registered nickname, and a one-character nickname is refused.
		post.performClick();
		assertEquals("닉네임을 올바르게 입력하세요.", toast());
		nick.setText("가");
		saveNick.performClick();
		assertEquals("닉네임을 올바르게 입력하세요.", toast());

		// A nickname unique per run; 라디오팬 below is one the host reports as taken.
		String mine = "캐스트" + System.nanoTime() % 100000000;
		nick.setText(mine);
		saveNick.performClick();
		awaitToast("닉네임이 등록되었습니다.");
		// Registration stores the nickname and a member index from the host.
		assertEquals(mine, pref(a, "PREFERENCE_NAME_NICK_NAME"));
		String member = pref(a, "PREFERENCE_NAME_MEMBER_IDX");
		assertNotNull(member);
		nick.setText("라디오팬");
		saveNick.performClick();
		awaitToast("이미 사용 중인 닉네임입니다.");
		// A taken nickname leaves the stored one as it was.
		assertEquals(mine, pref(a, "PREFERENCE_NAME_NICK_NAME"));

		String comment = "잘 듣고 있습니다 " + mine;
		input.setText(comment);
		post.performClick();
		awaitToast("리뷰가 등록되었습니다.");
		// The list reloads newest first; the form closes, and the own review shows its delete
		// button and nickname.
		await("reloaded", () -> list.getAdapter().getCount() > 0 && comment.equals(text(row(list, 0), R.id.row_reply_textview)));
		assertEquals(View.GONE, form.getVisibility());
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.row_reply_delete_imageview).getVisibility());
		assertEquals(mine, text(row(list, 0), R.id.row_reply_nick_name_textview));
		// reviewCount throws checked exceptions, so it is wrapped to run as an await condition.
		await("count", () -> {
			try {
				return reviewCount("1097").equals(text(a.getWindow().getDecorView(), R.id.cast_cativity_reply_count_textview));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});

		String second = comment + " 하나 더";
		onOff.performClick();
		input.setText(second);
		post.performClick();
		// The second review is now row 0 and the first row 1.
		await("reloaded again", () -> second.equals(text(row(list, 0), R.id.row_reply_textview)));

		// the second delete is confirmed while the first one's answer is still waiting to be handled
		int before = list.getAdapter().getCount();
		row(list, 0).findViewById(R.id.row_reply_delete_imageview).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("댓글을 삭제하시겠습니까?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The host has dropped the second review while the list still shows it at row 0, so the
		// first review is still row 1 when it is deleted.
		while (get("http://app.example/stub/state").contains(second)) {
			Thread.sleep(20);
		}
		Thread.sleep(500);
		row(list, 1).findViewById(R.id.row_reply_delete_imageview).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// before counted both reviews, so two deletions leave before - 2 rows.
		await("deleted", () -> list.getAdapter().getCount() == before - 2);
		assertFalse(get("http://app.example/stub/state").contains(comment));
		assertFalse(text(row(list, 0), R.id.row_reply_textview).contains(mine));

		onOff.performClick();
		input.setText("쓰다 만 리뷰");
		// Cancel hides the form and clears the unsent text.
		a.findViewById(R.id.reply_tab_reply_cancel_imagebutton).performClick();
		assertEquals(View.GONE, form.getVisibility());
		assertEquals("", input.getText().toString());
	}

	@Test
	public void kakaoButtonHandsTheProgramMessageToKakaoTalk() {
		// the app's start loads the intro banners, which the share button reads first
		Robolectric.buildActivity(IntroActivity.class).setup();
		await("intro banners", () -> AppApplication.getIntroBannerApiObject() != null);
		CastActivity a = openLoaded("1001", 0);

		// KakaoTalk is addressed by package, with everything it needs in the query of a kakaolink
		// URI.
		a.findViewById(R.id.program_cast_katok_imagebutton).performClick();
		Intent kakao = nextStarted(a);
		assertEquals("com.kakao.talk", kakao.getPackage());
		Uri message = kakao.getData();
		assertEquals("kakaolink", message.getScheme());
		assertEquals("[FreeCast]\n오늘의 뉴스쇼", message.getQueryParameter("text"));
		assertEquals("http://app.example/img/program/1001.png", message.getQueryParameter("imageurl"));
		assertEquals("앱으로 이동", message.getQueryParameter("buttontext"));
		assertEquals("pid=1001", message.getQueryParameter("android_executeparam"));
	}

	@Test
	public void topMenuButtonOpensThatTabAndBackFollowsWhereThePageCameFrom() {
		CastActivity a = openLoaded("1001", 0);
		// The third top button opens tab index 2, reordering an existing MenuTabActivity to the
		// front, and closes the page.
		a.findViewById(R.id.top_menu3_imagebutton).performClick();
		Intent menu = nextStarted(a);
		assertEquals(MenuTabActivity.class.getName(), menu.getComponent().getClassName());
		assertTrue((menu.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertTrue(a.isFinishing());
		MenuTabActivity tabs = Robolectric.buildActivity(MenuTabActivity.class, menu).setup().get();
		assertEquals(2, tabs.getTabHost().getCurrentTab());

		// opened from the player's playlist button, Back goes to MyCast
		Intent fromPlayer = new Intent(RuntimeEnvironment.getApplication(), CastActivity.class);
		fromPlayer.putExtra("INTENT_EXTRA_KEY_PROGRAM_OBJECT", listed("1001"));
		fromPlayer.putExtra("INTENT_EXTRA_KEY_SELECTED_MENU_INDEX", 3);
		fromPlayer.putExtra("INTENT_EXTRA_KEY_BORAD_CAST_PLAYLIST_BUTTON", true);
		CastActivity b = Robolectric.buildActivity(CastActivity.class, fromPlayer).setup().get();
		// With the playlist flag, Back starts an intent carrying the menu index as
		// INTENT_EXTRA_KEY_MENU_MOVE and finishes.
		b.onBackPressed();
		assertEquals(3, nextStarted(b).getIntExtra("INTENT_EXTRA_KEY_MENU_MOVE", -1));
		assertTrue(b.isFinishing());

		// otherwise Back just closes the page
		CastActivity c = open(listed("1001"), 0);
		c.onBackPressed();
		assertNull(nextStarted(c));
		assertTrue(c.isFinishing());
	}
}
