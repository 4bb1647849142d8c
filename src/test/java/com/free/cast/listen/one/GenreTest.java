/*
 * Drives the genre tab inside the real tab host and checks what it shows and what it asks the
 * backend for, comparing requests logged after a mark taken with logSeq. genreTab switches the
 * host to tab 1 and waits for the genre list, and openFirstGenre then taps the first genre and
 * waits for its first page of programs, so tests call them in that order. Favourites stored
 * through FavoritesArrayListUtil beforehand decide which program rows show the subscribed mark.
 * Rows, taps and request matching come from the helpers in Hot100Test and HostTest.
 */
package com.free.cast.listen.one;

import static com.free.cast.listen.one.Hot100Test.awaitRequest;
import static com.free.cast.listen.one.Hot100Test.drawableRes;
import static com.free.cast.listen.one.Hot100Test.program;
import static com.free.cast.listen.one.Hot100Test.requested;
import static com.free.cast.listen.one.Hot100Test.row;
import static com.free.cast.listen.one.Hot100Test.shadowOfTab;
import static com.free.cast.listen.one.Hot100Test.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.calteto.android.freecast.R;
import com.free.cast.listen.one.object.ProgramObject;
import com.free.cast.listen.one.object.util.FavoritesArrayListUtil;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Genre tab (jobs.md §2.8), selected in the real tab host as a tap on its indicator does. */
public class GenreTest extends HostTest {

	/**
	 * Path of the program list request; each call carries g_idx, order and page, and the tests
	 * match that query exactly.
	 */
	private static final String GENRE_LIST = "/cast365/api/v2/genre_list.asp";

	/**
	 * Selecting index 1 makes the LocalActivityManager start the child registered as "1", so the
	 * cast holds only while that tab is GenreActivity. The wait ends once any adapter is set,
	 * meaning the genre response has been bound; it does not check the row count.
	 */
	private static GenreActivity genreTab(MenuTabActivity tab) {
		tab.getTabHost().setCurrentTab(1);
		GenreActivity genre = (GenreActivity) tab.getLocalActivityManager().getActivity("1");
		ListView genres = genre.findViewById(R.id.genre_listview);
		await("genres", () -> genres.getAdapter() != null);
		return genre;
	}

	/** Taps 시사 and waits for its first page. */
	private static ListView openFirstGenre(GenreActivity genre) {
		// Tapping row 0 flips to the program page. Waiting for a count of exactly 50, not just an
		// adapter, makes sure the first page has arrived before callers read rows or scroll.
		tap(genre.findViewById(R.id.genre_listview), 0);
		ListView programs = genre.findViewById(R.id.genre_program_listview);
		await("programs", () -> programs.getAdapter() != null && programs.getAdapter().getCount() == 50);
		return programs;
	}

	/**
	 * Reads the bound ProgramObject itself, so the check does not depend on how the row renders.
	 */
	private static String programId(ListView programs, int position) {
		return ((ProgramObject) programs.getAdapter().getItem(position)).getProgramId();
	}

	@Test
	public void theGenreListLoadsWhenTheTabOpens() {
		// The mark is taken before the tab opens so the genre request made on first display is
		// logged after it.
		int mark = logSeq();
		GenreActivity genre = genreTab(openTabs().get());
		ListView genres = genre.findViewById(R.id.genre_listview);
		// An empty query means nothing may follow the '?' in the logged line.
		assertTrue(requested(mark, "/cast365/api/v2/genre.asp", ""));
		assertEquals(4, genres.getAdapter().getCount());
		View first = row(genres, 0);
		assertEquals("시사", text(first, R.id.row_genre_title_textview));
		assertEquals("교양", text(row(genres, 3), R.id.row_genre_title_textview));
		ImageView up = first.findViewById(R.id.row_genre_up_icon_imageview);
		assertEquals(View.VISIBLE, up.getVisibility());
		assertEquals(R.drawable.icn_up, drawableRes(up.getDrawable()));
		ImageView thumb = first.findViewById(R.id.row_genre_thumb_imageview);
		// The thumbnail arrives later through the looper, so it is polled until a decoded bitmap
		// 120 pixels wide is set.
		await("thumbnail", () -> thumb.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 120);
	}

	@Test
	public void aGenreOpensItsProgramsNewestFirstAndTheOrderTabsReloadThem() {
		// Saved before the tabs open so the first page is drawn with 1040 already subscribed; it
		// sits at position 1.
		FavoritesArrayListUtil.saveData(org.robolectric.RuntimeEnvironment.getApplication(), program("1040"));
		ActivityController<MenuTabActivity> tabs = openTabs();
		GenreActivity genre = genreTab(tabs.get());
		int mark = logSeq();
		ListView programs = openFirstGenre(genre);
		// Child 1 of the flipper is the program page; child 0 is the genre list the back test
		// returns to.
		assertEquals(1, ((ViewFlipper) genre.findViewById(R.id.genre_viewflipper)).getDisplayedChild());
		assertTrue(requested(mark, GENRE_LIST, "g_idx=1&order=NEW&page=1"));
		assertEquals("시사", text(genre.getWindow().getDecorView(), R.id.genre_program_selected_genre_name_textview));
		assertTrue(genre.findViewById(R.id.genre_program_order_new_textview).isSelected());
		assertEquals("1040", programId(programs, 1));
		assertEquals(View.VISIBLE, row(programs, 1).findViewById(R.id.row_program_bookmark_check_imagebutton).getVisibility());
		assertEquals(View.GONE, row(programs, 0).findViewById(R.id.row_program_bookmark_check_imagebutton).getVisibility());

		// Favourites change while paused; on resume the marks are re-read without a new fetch, so
		// row 1 (1040) loses its mark and row 0 gains one once 1001 is saved.
		tabs.pause();
		FavoritesArrayListUtil.removeData(genre, "1040");
		FavoritesArrayListUtil.saveData(genre, program("1001"));
		tabs.resume();
		assertEquals(View.GONE, row(programs, 1).findViewById(R.id.row_program_bookmark_check_imagebutton).getVisibility());
		assertEquals(View.VISIBLE, row(programs, 0).findViewById(R.id.row_program_bookmark_check_imagebutton).getVisibility());

		// The BEST order tab sends a fresh page 1 request for the same genre.
		genre.findViewById(R.id.genre_program_order_best_textview).performClick();
		awaitRequest(mark, GENRE_LIST, "g_idx=1&order=BEST&page=1");
		// Polls the bound items, since the request is logged before its response is bound.
		await("best order", () -> "1052".equals(programId(programs, 1)));
		assertTrue(genre.findViewById(R.id.genre_program_order_best_textview).isSelected());
		// Still 50, so the new order replaced the list rather than appending to it.
		assertEquals(50, programs.getAdapter().getCount());
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageUntilTheLast() {
		GenreActivity genre = genreTab(openTabs().get());
		ListView programs = openFirstGenre(genre);
		int mark = logSeq();

		// Selecting the last row of page 1 (index 49) makes the list ask for page 2, which adds 5
		// programs: 50 + 5 = 55, and index 50 is page 2's first.
		programs.setSelection(49);
		awaitRequest(mark, GENRE_LIST, "g_idx=1&order=NEW&page=2");
		await("page 2", () -> programs.getAdapter().getCount() == 55);
		assertEquals("1028", programId(programs, 50));

		// Position 54 is the last item; waiting until it is laid out lets the scroll callbacks
		// run, after which no page 3 request may appear.
		programs.setSelection(54);
		await("laid out at the end", () -> programs.getLastVisiblePosition() == 54);
		assertFalse(requested(mark, GENRE_LIST, "g_idx=1&order=NEW&page=3"));
	}

	@Test
	public void aProgramOpensTheProgramPageAndLogsTheClick() {
		MenuTabActivity tab = openTabs().get();
		ListView programs = openFirstGenre(genreTab(tab));
		int mark = logSeq();

		// Row 1 is program 1040.
		tap(programs, 1);

		// The program page is started for result by the tab host, not by the genre child, so the
		// intent is read from the host's shadow.
		ShadowActivity.IntentForResult started = shadowOfTab(tab).getNextStartedActivityForResult();
		assertEquals(10000, started.requestCode);
		assertOpensProgramPage(started.intent, "1040", MenuTabActivity.MENU_GENRE_INDEX, mark);
	}

	@Test
	public void backLeavesTheProgramsThenTheTabAndReselectingReturnsToTheGenreList() {
		MenuTabActivity tab = openTabs().get();
		GenreActivity genre = genreTab(tab);
		ViewFlipper flipper = genre.findViewById(R.id.genre_viewflipper);
		openFirstGenre(genre);

		// First back flips from the programs to the genre list; the second leaves the tab and the
		// host shows tab 0.
		genre.onBackPressed();
		assertEquals(0, flipper.getDisplayedChild());
		genre.onBackPressed();
		assertEquals(0, tab.getTabHost().getCurrentTab());

		// Switching away and back keeps the same GenreActivity instance but shows the genre list
		// again instead of the programs.
		tab.getTabHost().setCurrentTab(1);
		openFirstGenre(genre);
		tab.getTabHost().setCurrentTab(0);
		tab.getTabHost().setCurrentTab(1);
		assertEquals(genre, tab.getLocalActivityManager().getCurrentActivity());
		assertEquals(0, flipper.getDisplayedChild());
	}
}
