/*
 * Checks the Hot100 tab, the host's tab "0": the ranking and episode lists it loads, the buttons
 * that switch between them, its offline and failure toasts, the subscribed and downloaded marks
 * refreshed on resume, the program and episode taps and what back does. Tests seed favourites,
 * downloads and last-played positions through the app's utilities and its download service, then
 * compare row views, started intents and the backend requests logged after a logSeq mark. The
 * static helpers here build rows straight from an adapter, tap them, read drawable resources and
 * build minimal ProgramObject and CastObject values; GenreTest imports them. All run under
 * HostTest's shadows, so the tab children are real activities inside MenuTabActivity.
 */
package com.free.cast.listen.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.androidquery.callback.AjaxStatus;
import com.calteto.android.freecast.R;
import com.free.cast.listen.one.object.CastObject;
import com.free.cast.listen.one.object.ProgramObject;
import com.free.cast.listen.one.object.util.FavoritesArrayListUtil;
import com.free.cast.listen.one.object.util.LastViewCastArrayListUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Hot100 tab (jobs.md §2.6). The tab children run inside MenuTabActivity's real TabHost, as on a
 * device: the shadows below put back the platform's TabActivity, ActivityGroup, TabHost and TabSpec
 * (Robolectric's stand-ins never start the tab activities) and let getParent() answer the parent
 * the LocalActivityManager gave the child. GenreTest and KukminTVTest use them too.
 */
public class Hot100Test extends HostTest {

	static Hot100Activity loadedHot100(MenuTabActivity tab) {
		// Tab "0" is the one shown when the host opens; the wait uses the episode list's adapter
		// as the sign that loading has finished.
		Hot100Activity hot = (Hot100Activity) tab.getLocalActivityManager().getActivity("0");
		ListView episodes = hot.findViewById(R.id.episode100_listview);
		await("hot100 lists", () -> episodes.getAdapter() != null);
		return hot;
	}

	static ShadowActivity shadowOfTab(MenuTabActivity tab) {
		// The shadow extracted for the host is a ShadowActivity (RealTabActivity), which records
		// activities the host starts.
		return Shadow.extract(tab);
	}

	static View row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row on every call, so each call
		// reflects current adapter data and saved marks; tests call it again after resume for that
		// reason.
		return list.getAdapter().getView(position, null, list);
	}

	static void tap(ListView list, int position) {
		// Runs the list's item click listener as a tap would, without touch events or layout.
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
	}

	static int drawableRes(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	static ProgramObject program(String id) {
		// Only the id is set; every other field keeps its default.
		ProgramObject p = new ProgramObject();
		p.setProgramId(id);
		return p;
	}

	static CastObject cast(String id, String type, String programId) {
		CastObject c = new CastObject();
		c.setCastId(id);
		c.setContentType(type);
		c.setProgramId(programId);
		c.setTitle("cast " + id);
		c.setAirDate("2014-07-01");
		// Type "A" gives an .mp3 URL, any other type .mp4; cast("50111", "A", ...) ends in
		// 50111.mp3.
		c.setMp3Url("http://app.example/media/" + id + (type.equals("A") ? ".mp3" : ".mp4"));
		return c;
	}

	/** Whether a request for path with exactly this query reached the backend after mark. */
	static boolean requested(int mark, String path, String query) {
		// The leading "\n" anchors the match to the start of a line and the trailing space ends
		// the query, so "page=1" cannot match "page=10".
		return ("\n" + logSince(mark)).contains("\n" + path + "?" + query + " ");
	}

	static void awaitRequest(int mark, String path, String query) {
		await(path + "?" + query, () -> requested(mark, path, query));
	}

	@Test
	public void hot100ShowsTheRankingAndTheEpisodeListAndTheButtonsSwitchThem() {
		// Saving 1069 first makes ranking row 1 show the subscribed mark while row 0 does not.
		FavoritesArrayListUtil.saveData(RuntimeEnvironment.getApplication(), program("1069"));
		awaitServices();
		// Queuing cast 50111 for download makes its row, episode position 2, show btn_down_off
		// while row 0 shows btn_down_on.
		AppApplication.getDownloadService().addDownloadList(RuntimeEnvironment.getApplication(), cast("50111", "A", "1010"));
		int mark = logSeq();

		Hot100Activity hot = loadedHot100(openTabs().get());
		ListView ranking = hot.findViewById(R.id.hot100_listview);
		ListView episodes = hot.findViewById(R.id.episode100_listview);
		// The ranking request carries no query.
		assertTrue(requested(mark, "/cast365/api/v2/hot100.asp", ""));
		assertEquals(100, ranking.getAdapter().getCount());
		View first = row(ranking, 0);
		assertEquals("1", text(first, R.id.row_hot100_lank_textview));
		assertEquals("가요 산책", text(first, R.id.row_hot100_title_textview));
		assertEquals("음악", text(first, R.id.row_hot100_sub_title_textview));
		assertEquals("최근등록일: 2014-06-17", text(first, R.id.row_hot100_regdate_textview));
		// Rank 1 shows the rising icon with a change of 3; the third row shows the unchanged icon
		// and the up icon.
		assertEquals(R.drawable.icn_ranking_up, drawableRes(((ImageView) first.findViewById(R.id.row_hot100_status_imageview)).getDrawable()));
		assertEquals("3", text(first, R.id.row_hot100_fluctuation_textview));
		assertEquals(View.GONE, first.findViewById(R.id.row_hot100_up_icon_imageview).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.row_hot100_bookmark_check_imagebutton).getVisibility());
		assertEquals(View.VISIBLE, row(ranking, 1).findViewById(R.id.row_hot100_bookmark_check_imagebutton).getVisibility());
		View third = row(ranking, 2);
		assertEquals(View.VISIBLE, third.findViewById(R.id.row_hot100_up_icon_imageview).getVisibility());
		assertEquals(R.drawable.icn_ranking_maintain, drawableRes(((ImageView) third.findViewById(R.id.row_hot100_status_imageview)).getDrawable()));
		ImageView thumb = first.findViewById(R.id.row_hot100_thumb_imageview);
		await("thumbnail", () -> thumb.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 120);

		// The ranking shows first; each category button makes its own list visible and hides the
		// other.
		assertEquals(View.GONE, episodes.getVisibility());
		hot.findViewById(R.id.hot100_category_episode100_imagebutton).performClick();
		assertEquals(View.VISIBLE, episodes.getVisibility());
		assertEquals(View.GONE, ranking.getVisibility());
		View episode = row(episodes, 0);
		assertEquals("오늘의 뉴스쇼", text(episode, R.id.text_p_name));
		assertEquals("오늘의 뉴스쇼 40회 - 해외 이슈", text(episode, R.id.text_title));
		assertTrue(text(episode, R.id.text_airdate).contains("2014-07-16"));
		assertEquals(R.drawable.btn_down_on, drawableRes(((ImageView) episode.findViewById(R.id.img_cast_download)).getDrawable()));
		assertEquals(R.drawable.btn_down_off, drawableRes(((ImageView) row(episodes, 2).findViewById(R.id.img_cast_download)).getDrawable()));

		hot.findViewById(R.id.hot100_category_hot100_imagebutton).performClick();
		assertEquals(View.VISIBLE, ranking.getVisibility());
		assertEquals(View.GONE, episodes.getVisibility());
	}

	@Test
	public void hot100ToastsWhenOfflineAndWhenTheFetchFails() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network reads as offline, and opening the tabs toasts network_unknown.
		shadowOf(cm).setActiveNetworkInfo(null);
		Hot100Activity hot = (Hot100Activity) openTabs().get().getLocalActivityManager().getActivity("0");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_unknown), ShadowToast.getTextOfLatestToast());

		// Calls the response callback directly with a null result and a NETWORK_ERROR status, as a
		// failed fetch delivers it.
		hot.netResList(RuntimeEnvironment.getApplication().getString(R.string.api_hot100_json), null, new AjaxStatus().code(AjaxStatus.NETWORK_ERROR));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_error), ShadowToast.getTextOfLatestToast());

		// The episode button still switches to its (empty) list.
		hot.findViewById(R.id.hot100_category_episode100_imagebutton).performClick();
		assertEquals(View.VISIBLE, hot.findViewById(R.id.episode100_listview).getVisibility());
	}

	@Test
	public void comingBackRefreshesSubscribedAndDownloadedMarks() {
		ActivityController<MenuTabActivity> tabs = openTabs();
		Hot100Activity hot = loadedHot100(tabs.get());
		ListView ranking = hot.findViewById(R.id.hot100_listview);
		ListView episodes = hot.findViewById(R.id.episode100_listview);
		assertEquals(View.GONE, row(ranking, 0).findViewById(R.id.row_hot100_bookmark_check_imagebutton).getVisibility());
		assertEquals(R.drawable.btn_down_on, drawableRes(((ImageView) row(episodes, 3).findViewById(R.id.img_cast_download)).getDrawable()));

		// Changed while paused: 1062 is ranking row 0 and 50033 is episode row 3, and after resume
		// both marks flip without a new fetch.
		tabs.pause();
		FavoritesArrayListUtil.saveData(hot, program("1062"));
		AppApplication.getDownloadService().addDownloadList(hot, cast("50033", "A", "1001"));
		tabs.resume();

		assertEquals(View.VISIBLE, row(ranking, 0).findViewById(R.id.row_hot100_bookmark_check_imagebutton).getVisibility());
		assertEquals(R.drawable.btn_down_off, drawableRes(((ImageView) row(episodes, 3).findViewById(R.id.img_cast_download)).getDrawable()));
	}

	@Test
	public void aProgramRowOpensTheProgramPageAndLogsTheClick() {
		MenuTabActivity tab = openTabs().get();
		Hot100Activity hot = loadedHot100(tab);
		int mark = logSeq();

		// Ranking row 2 is program 1001; like the genre tab, the page is started for result by the
		// tab host.
		tap(hot.findViewById(R.id.hot100_listview), 2);

		ShadowActivity.IntentForResult started = shadowOfTab(tab).getNextStartedActivityForResult();
		assertEquals(10000, started.requestCode);
		assertOpensProgramPage(started.intent, "1001", MenuTabActivity.MENU_HOT100_INDEX, mark);
	}

	@Test
	public void anEpisodeRowPlaysAudioInThePlayerAndVideoOutside() {
		Hot100Activity hot = loadedHot100(openTabs().get());
		ListView episodes = hot.findViewById(R.id.episode100_listview);
		hot.findViewById(R.id.hot100_category_episode100_imagebutton).performClick();
		int mark = logSeq();

		// Episode row 2 is audio cast 50111; the player is started by the Hot100 child itself, and
		// building that activity from the intent makes the service play it.
		tap(episodes, 2);
		Intent play = shadowOf(hot).getNextStartedActivity();
		assertEquals(BroadCastActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("50111", ((CastObject) play.getSerializableExtra("INTENT_EXTRA_KEY_CAST_OBJECT")).getCastId());
		Robolectric.buildActivity(BroadCastActivity.class, play).setup();
		await("playing 50111", () -> AppApplication.getMediaPlayerService().getMediaPlayer() != null
				&& AppApplication.getMediaPlayerService().getMediaPlayer().isPlaying());
		assertEquals("50111", AppApplication.getMediaPlayerService().getBroadCastObject().getCurrentCast().getCastId());
		MediaPlayer player = AppApplication.getMediaPlayerService().getMediaPlayer();

		// Tapping the playing cast again reopens the player with the continue flag and
		// reorder-to-front, leaving the same MediaPlayer playing.
		tap(episodes, 2);
		Intent again = shadowOf(hot).getNextStartedActivity();
		assertTrue(again.getBooleanExtra("INTENT_EXTRA_KEY_CONTINUE", false));
		assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertTrue(player == AppApplication.getMediaPlayerService().getMediaPlayer() && player.isPlaying());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		tap(episodes, 0);
		Intent video = shadowOf(hot).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("http://app.example/media/50040.mp4", video.getDataString());
		assertEquals("video/*", video.getType());
		assertFalse(player.isPlaying());
		assertTrue(LastViewCastArrayListUtil.loadData(hot).stream().anyMatch(c -> c.getCastId().equals("50111") && c.getSeekToTime() >= 30000));

		// Both the audio and the video cast are logged.
		awaitRequest(mark, "/cast365/api/v2/log_cast.asp", "c_idx=50111");
		awaitRequest(mark, "/cast365/api/v2/log_cast.asp", "c_idx=50040");
	}

	@Test
	public void anAudioEpisodeWithASavedPositionOffersToResume() {
		Hot100Activity hot = loadedHot100(openTabs().get());
		ListView episodes = hot.findViewById(R.id.episode100_listview);
		CastObject saved = cast("50111", "A", "1010");
		saved.setSeekToTime(123000);
		// A saved position of 123000 ms makes the tap ask before playing: the positive button
		// resumes at 123000 and the negative one starts at 0.
		LastViewCastArrayListUtil.saveData(hot, saved);

		for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
			tap(episodes, 2);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("마지막 재생 위치부터 이어듣기가 가능합니다.\n이어듣기 하시겠습니까?", shadowOf(dialog).getMessage().toString());
			assertNotNull(dialog.getButton(which));
			dialog.getButton(which).performClick();
			// Runs work the button's handler posted before the started intent is read.
			shadowOf(Looper.getMainLooper()).idle();
			CastObject cast = (CastObject) shadowOf(hot).getNextStartedActivity().getSerializableExtra("INTENT_EXTRA_KEY_CAST_OBJECT");
			assertEquals(which == DialogInterface.BUTTON_POSITIVE ? 123000 : 0, cast.getSeekToTime());
		}
	}

	@Test
	public void backReturnsToTheIntro() {
		// While an IntroActivity exists, back on the Hot100 tab finishes the tab host; once it is
		// destroyed, back starts IntroActivity with reorder-to-front instead and the host stays.
		ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
		MenuTabActivity tab = openTabs().get();
		Hot100Activity hot = (Hot100Activity) tab.getLocalActivityManager().getActivity("0");
		hot.onBackPressed();
		assertTrue(tab.isFinishing());

		intro.pause().stop().destroy();
		tab = openTabs().get();
		((Hot100Activity) tab.getLocalActivityManager().getActivity("0")).onBackPressed();
		Intent back = shadowOfTab(tab).getNextStartedActivity();
		// Other activities the host started are skipped until the intro intent comes up.
		while (back != null && !IntroActivity.class.getName().equals(back.getComponent().getClassName())) {
			back = shadowOfTab(tab).getNextStartedActivity();
		}
		assertNotNull(back);
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertFalse(tab.isFinishing());
	}
}
