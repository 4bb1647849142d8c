/*
 * Drives the search screen as the app shows it, as the child activity of MenuTabActivity's search
 * tab, and checks what it displays and which server requests it sends. openSearch must run first:
 * it sets the search field that view, resultTab and the list helpers read. Results arrive
 * asynchronously, so tests wait with the inherited await, usually through awaitCounts. Requests
 * are checked by taking logSeq before an action and searching logSince or awaitLog from there, so
 * earlier traffic cannot pass the check.
 */
package com.free.cast.listen.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.calteto.android.freecast.R;
import com.free.cast.listen.one.object.CastObject;
import com.free.cast.listen.one.object.util.LastViewCastArrayListUtil;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * Issue 7: the Search tab, run as the app runs it: inside MenuTabActivity's TabHost (tab "2").
 *
 * Host side: Robolectric's TabActivity/ActivityGroup/TabHost shadows are fakes that never start a
 * tab's activity, and its Activity.getParent() ignores the parent the platform attaches; the shadows
 * below let the real framework code run (LocalActivityManager starting the children through
 * ActivityThread), and answer "not an SDK sandbox activity" where Robolectric's package manager
 * cannot.
 */
public class SearchTest extends HostTest {

	/** Records a cast as played, as the player does: the cast it was given, with the position it reached. */
	static void played(String castId, int position) {
		// The response is cut to its reqCast object before Gson parses it. With (?s) the dot also
		// crosses line breaks, and the group runs to the first closing brace, so
		// {"a":1,"reqCast":{"b":2},"c":3} becomes {"b":2}. This relies on reqCast holding no
		// nested braces, and a body without reqCast reaches Gson whole.
		CastObject cast = new Gson().fromJson(get("http://app.example/cast365/api/v2/broadcast.asp?c_idx=" + castId)
				.replaceAll("(?s)^.*\"reqCast\":(\\{[^}]*\\}).*$", "$1"), CastObject.class);
		cast.setSeekToTime(position);
		LastViewCastArrayListUtil.saveData(RuntimeEnvironment.getApplication(), cast);
	}

	/**
	 * The row is built from the adapter, not taken from the list, so it works whether or not the
	 * list has laid it out. The item id comes from the adapter.
	 */
	static void clickRow(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
		layout();
	}

	/**
	 * Builds a fresh row on each call; textId must name a TextView in that row, or the cast
	 * throws.
	 */
	static String rowText(ListView list, int position, int textId) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
	}

	private SearchActivity search;

	private MenuTabActivity openSearch() {
		MenuTabActivity menu = openTab(MenuTabActivity.MENU_SEARCH_INDEX);
		// The tab host registers the search tab's activity under the id "2". getActivity gives
		// null for an id it does not hold.
		search = (SearchActivity) menu.getLocalActivityManager().getActivity("2");
		return menu;
	}

	private <T extends View> T view(int id) {
		return search.findViewById(id);
	}

	/** The result tabs, 0 programs and 1 casts (the activity renumbers their ids to 0 and 1). */
	private View resultTab(int index) {
		return ((ViewFlipper) view(R.id.search_activity_tab_viewflipper)).getChildAt(index);
	}

	private ListView programList() {
		// Both result tabs hold a list with this same id, so the lookup starts from the tab's own
		// child; a lookup on the whole activity would reach only one of them.
		return resultTab(0).findViewById(R.id.view_search_activity_cast_tab_listview);
	}

	private ListView castList() {
		return resultTab(1).findViewById(R.id.view_search_activity_cast_tab_listview);
	}

	/**
	 * Waits until both tab labels read exactly the given text, such as 방송별(7) for seven program
	 * results, which programList then shows as seven rows. Both must match in the same check, so
	 * the wait cannot end while one tab still shows the earlier count.
	 */
	private void awaitCounts(String program, String cast) {
		TextView p = view(R.id.search_activity_program_tab_count_textview);
		TextView c = view(R.id.search_activity_cast_tab_count_textview);
		await(program + " " + cast, () -> p.getText().toString().equals(program) && c.getText().toString().equals(cast));
		layout();
	}

	@Test
	public void bestKeywordsShowAndOneSearches() {
		openSearch();
		ListView best = view(R.id.search_activity_best_keyword_listview);
		// Best keywords load asynchronously, and the adapter stays null until they arrive.
		await("best keywords", () -> best.getAdapter() != null);
		assertEquals(View.VISIBLE, view(R.id.search_activity_best_keyword_layout).getVisibility());
		assertEquals(6, best.getAdapter().getCount());
		assertEquals("뉴스", rowText(best, 0, R.id.row_keyword_textview));

		int seq = logSeq();
		clickRow(best, 0);
		awaitCounts("방송별(7)", "캐스트별(51)");
		assertEquals("뉴스", ((EditText) view(R.id.search_keywork_edittext)).getText().toString());
		assertEquals(View.GONE, view(R.id.search_activity_best_keyword_layout).getVisibility());
		// The keyword is UTF-8 percent-encoded. Picking a best keyword asks with type=Cast, while
		// typed searches and suggestions ask with type=detail.
		assertTrue(logSince(seq).contains("/cast365/api/v2/search.asp?keyword=%EB%89%B4%EC%8A%A4&type=Cast&page=1"));
	}

	@Test
	public void typingShowsAutoCompleteAndPickingOneSearches() {
		openSearch();
		EditText keyword = view(R.id.search_keywork_edittext);
		keyword.setText("ja");
		ListView auto = view(R.id.search_activity_auto_keyword_listview);
		await("suggestions", () -> auto.getAdapter() != null && auto.getAdapter().getCount() == 3);
		assertEquals(View.VISIBLE, view(R.id.search_activity_auto_keyword_layout).getVisibility());
		assertEquals("Jazz Night", rowText(auto, 1, R.id.row_keyword_textview));

		int seq = logSeq();
		clickRow(auto, 1);
		awaitCounts("방송별(1)", "캐스트별(1)");
		assertEquals("Jazz Night", keyword.getText().toString());
		assertEquals(View.GONE, view(R.id.search_activity_auto_keyword_layout).getVisibility());
		assertEquals("Jazz Night", rowText(programList(), 0, R.id.row_program_title_textview));
		// The space is sent as +, in form encoding.
		assertTrue(logSince(seq).contains("search.asp?keyword=Jazz+Night&type=detail&page=1"));

		// A text that no suggestion starts with takes the earlier suggestions away.
		View suggestions = view(R.id.search_activity_auto_keyword_layout);
		// The pick above already hid the suggestions, so they are brought back first; otherwise
		// the GONE check after jaq would pass without the new text doing anything.
		keyword.setText("ja");
		await("suggestions again", () -> suggestions.getVisibility() == View.VISIBLE);
		keyword.setText("jaq");
		await("no suggestions", () -> suggestions.getVisibility() == View.GONE);
	}

	@Test
	public void searchFillsBothTabsPagesOnScrollAndRefusesShortKeywords() {
		openSearch();
		EditText keyword = view(R.id.search_keywork_edittext);
		int seq = logSeq();
		keyword.setText("a");
		view(R.id.search_imagebutton).performClick();
		assertEquals("한 글자로는 검색이 불가합니다.\n두 글자 이상 입력해주세요.", ShadowToast.getTextOfLatestToast());
		keyword.setText("  ");
		view(R.id.search_imagebutton).performClick();
		assertEquals("검색어를 올바르게 입력하세요.", ShadowToast.getTextOfLatestToast());
		layout();
		assertFalse(logSince(seq).contains("search.asp"));

		keyword.setText("뉴스");
		view(R.id.search_imagebutton).performClick();
		awaitCounts("방송별(7)", "캐스트별(51)");
		assertEquals(7, programList().getAdapter().getCount());
		assertEquals("오늘의 뉴스쇼", rowText(programList(), 0, R.id.row_program_title_textview));
		// The 51 casts arrive 20 per page: the first page fills rows 0 to 19, and the next brings
		// the list to 40.
		assertEquals(20, castList().getAdapter().getCount());

		// scrolled to the end, the cast tab asks for the next page; offline it says so, and asks once back online
		seq = logSeq();
		// Clicking the cast tab's count label flips to the cast list before its end is scrolled
		// to.
		view(R.id.search_activity_cast_tab_count_textview).performClick();
		ConnectivityManager cm = (ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the device reads as offline. Selecting the last row, 19, then
		// shows the network_unknown toast instead of loading page 2.
		shadowOf(cm).setActiveNetworkInfo(null);
		castList().setSelection(19);
		layout();
		assertEquals(search.getString(R.string.network_unknown), ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(network);
		// The offline attempt loaded nothing, so the last row is selected again, and this time
		// page 2 is requested.
		castList().setSelection(19);
		layout();
		await("page 2", () -> castList().getAdapter().getCount() == 40);
		assertTrue(logSince(seq).contains("search.asp?keyword=%EB%89%B4%EC%8A%A4&type=detail&page=2"));

		keyword.setText("없는검색어");
		view(R.id.search_imagebutton).performClick();
		// Both counts must drop to 0, which also shows that the earlier 7 and 51 were replaced.
		// Each tab then shows its no-result text.
		awaitCounts("방송별(0)", "캐스트별(0)");
		assertEquals(View.VISIBLE, resultTab(0).findViewById(R.id.view_search_activity_cast_tab_result_textview).getVisibility());
		assertEquals(View.VISIBLE, resultTab(1).findViewById(R.id.view_search_activity_cast_tab_result_textview).getVisibility());
	}

	@Test
	public void resultsOpenTheProgramPlayCastsAndQueueDownloads() {
		// Saved before the tab opens, so cast 50044 already has a stored position when its row is
		// clicked, and the resume question appears.
		played("50044", 120000);

		openSearch();
		((EditText) view(R.id.search_keywork_edittext)).setText("뉴스");
		view(R.id.search_imagebutton).performClick();
		awaitCounts("방송별(7)", "캐스트별(51)");

		int seq = logSeq();
		clickRow(programList(), 0);
		// The program page is started by the search activity itself. The intent is checked against
		// program 1001 and the search tab index.
		Intent program = shadowOf(search).getNextStartedActivity();
		assertOpensProgramPage(program, "1001", MenuTabActivity.MENU_SEARCH_INDEX, seq);

		// row 1 is 50044 (audio): the resume question, then the player with the saved position
		view(R.id.search_activity_cast_tab_count_textview).performClick();
		ListView casts = castList();
		clickRow(casts, 1);
		AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("계속 이어듣기를 하시겠습니까?", shadowOf(resume).getMessage().toString());
		resume.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		layout();
		Intent player = shadowOf(search).getNextStartedActivity();
		assertEquals(BroadCastActivity.class.getName(), player.getComponent().getClassName());
		CastObject cast = (CastObject) player.getSerializableExtra("INTENT_EXTRA_KEY_CAST_OBJECT");
		assertEquals("50044", cast.getCastId());
		assertEquals(120000, cast.getSeekToTime());

		// row 0 is 50045 (video): an external viewer, and it is recently viewed
		clickRow(casts, 0);
		Intent video = shadowOf(search).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("http://app.example/media/50045.mp4", video.getDataString());
		assertEquals("video/*", video.getType());
		// The newest viewed cast comes first: 50045 is at index 0 although 50044 was recorded
		// earlier.
		assertEquals("50045", LastViewCastArrayListUtil.loadData(search).get(0).getCastId());
		awaitLog(seq, "log_cast.asp?c_idx=50045");

		// the row's download button queues the cast once
		View row = casts.getAdapter().getView(2, null, casts);
		row.findViewById(R.id.row_program_cast_download_imageview).performClick();
		assertTrue(AppApplication.getDownloadService().getDownloadCastArrayList().stream().anyMatch(c -> c.getCastId().equals("50105")));
		awaitLog(seq, "log_download.asp?c_idx=50105");
		// A second click for cast 50105 does not queue it again. It only shows the toast that
		// points to My Cast's download menu.
		casts.getAdapter().getView(2, null, casts).findViewById(R.id.row_program_cast_download_imageview).performClick();
		assertEquals("My Cast > 다운로드 메뉴에서 확인해 주세요.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resultTabsReEntryKeyboardAndBack() {
		MenuTabActivity menu = openSearch();
		EditText keyword = view(R.id.search_keywork_edittext);
		ViewFlipper flipper = view(R.id.search_activity_tab_viewflipper);
		TextView programTab = view(R.id.search_activity_program_tab_count_textview);
		TextView castTab = view(R.id.search_activity_cast_tab_count_textview);
		keyword.setText("뉴스");
		view(R.id.search_imagebutton).performClick();
		awaitCounts("방송별(7)", "캐스트별(51)");

		castTab.performClick();
		assertEquals(1, flipper.getCurrentView().getId());
		assertTrue(castTab.isSelected());
		programTab.performClick();
		assertEquals(0, flipper.getCurrentView().getId());
		assertTrue(programTab.isSelected());

		// Back: the cast tab goes to the program tab, the program tab to the Hot100 tab
		castTab.performClick();
		// From the cast tab, Back only flips to the program tab. A second Back leaves the search
		// tab for Hot100.
		search.onBackPressed();
		assertEquals(0, flipper.getCurrentView().getId());
		search.onBackPressed();
		assertEquals(MenuTabActivity.MENU_HOT100_INDEX, menu.getTabHost().getCurrentTab());

		// leaving the tab hides the keyboard; coming back finds it cleared
		InputMethodManager imm = (InputMethodManager) search.getSystemService(Context.INPUT_METHOD_SERVICE);
		menu.getTabHost().setCurrentTab(MenuTabActivity.MENU_SEARCH_INDEX);
		layout();
		imm.showSoftInput(keyword, 0);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		menu.getTabHost().setCurrentTab(MenuTabActivity.MENU_GENRE_INDEX);
		layout();
		assertFalse(shadowOf(imm).isSoftInputVisible());
		// Coming back resets the screen: the text, both labels' counts, the best keywords and the
		// program list return to their state before any search. The list keeps its adapter, but it
		// is empty.
		menu.getTabHost().setCurrentTab(MenuTabActivity.MENU_SEARCH_INDEX);
		layout();
		assertEquals("", keyword.getText().toString());
		assertEquals("방송별", programTab.getText().toString());
		assertEquals("캐스트별", castTab.getText().toString());
		assertEquals(View.VISIBLE, view(R.id.search_activity_best_keyword_layout).getVisibility());
		assertEquals(0, programList().getAdapter().getCount());
	}
}
