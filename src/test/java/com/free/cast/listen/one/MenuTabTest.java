/*
 * Tests the five-tab main screen. The test checks each tab's indicator images, taps tabs with real
 * touch events, selects tabs through the menu-move extra on create and on new intent, and covers
 * the offline refresh dialog. The share tab, index 4, is never selected; it only starts the
 * player.
 */
package com.free.cast.listen.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calteto.android.freecast.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


/**
 * The five-tab main screen.
 */
public class MenuTabTest extends HostTest {

	/**
	 * The three tables are indexed by tab position. Unselected tabs 1 to 3 share one background;
	 * the first and last tabs each have their own.
	 */
	private static final int[] ICONS_ON = {R.drawable.top_menu_1_on, R.drawable.top_menu_2_on, R.drawable.top_menu_3_on,
			R.drawable.top_menu_4_on, R.drawable.top_menu_5_on};
	private static final int[] ICONS_OFF = {R.drawable.top_menu_1_off, R.drawable.top_menu_2_off, R.drawable.top_menu_3_off,
			R.drawable.top_menu_4_off, R.drawable.top_menu_5_off};
	private static final int[] BACKGROUNDS_OFF = {R.drawable.top_bg1_off, R.drawable.top_bg2_off, R.drawable.top_bg2_off,
			R.drawable.top_bg2_off, R.drawable.top_bg3_off};

	/** Checks that the indicators show tab {@code selected} as the chosen one. */
	private static void assertIndicators(MenuTabActivity tabs, int selected) {
		assertEquals(selected, tabs.getTabHost().getCurrentTab());
		for (int i = 0; i < 5; i++) {
			// Each indicator is a group with the background image as child 0 and the icon as child
			// 1. The checks rely on that order.
			ViewGroup indicator = (ViewGroup) tabs.getTabWidget().getChildTabViewAt(i);
			ImageView background = (ImageView) indicator.getChildAt(0);
			ImageView icon = (ImageView) indicator.getChildAt(1);
			// Only the selected tab gets top_bg_on and its "on" icon; for example, with tab 1
			// selected, tab 2 shows top_bg2_off and top_menu_3_off.
			assertEquals("background " + i, i == selected ? R.drawable.top_bg_on : BACKGROUNDS_OFF[i],
					shadowOf(background.getBackground()).getCreatedFromResId());
			assertEquals("icon " + i, i == selected ? ICONS_ON[i] : ICONS_OFF[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}

	/** A finger down and up on the view, as the user taps it. */
	private static void tap(View view) {
		// A down at 0 ms and an up at 10 ms on the same point make a tap the tab widget accepts.
		// The idle then runs whatever the tab change posted.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent fromIntro() {
		// Every test starts the tab screen with the reorder-to-front flag, as it is opened from
		// the intro.
		return new Intent(RuntimeEnvironment.getApplication(), MenuTabActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}

	/** Job 7: five tabs, indicators redrawn on each change; the share tab opens the player and falls back. */
	@Test
	public void fiveTabsRedrawIndicatorsAndShareTabOpensPlayer() {
		MenuTabActivity tabs = Robolectric.buildActivity(MenuTabActivity.class, fromIntro()).setup().get();
		assertEquals(5, tabs.getTabWidget().getTabCount());
		assertIndicators(tabs, 0);
		assertTrue(tabs.getLocalActivityManager().getCurrentActivity() instanceof Hot100Activity);

		tap(tabs.getTabWidget().getChildTabViewAt(1));
		assertIndicators(tabs, 1);
		assertTrue(tabs.getLocalActivityManager().getCurrentActivity() instanceof GenreActivity);

		tap(tabs.getTabWidget().getChildTabViewAt(4));
		// The cast is needed because shadowOf on the subclass would otherwise resolve to a
		// different shadow.
		Intent player = shadowOf((Activity) tabs).getNextStartedActivity();
		assertEquals(BroadCastActivity.class.getName(), player.getComponent().getClassName());
		assertTrue(player.getBooleanExtra("INTENT_EXTRA_KEY_CONTINUE", false));
		// The share tab only starts the player with the continue extra; the selection stays on tab
		// 1.
		assertIndicators(tabs, 1);
	}

	/** Job 7: the menu-move extra picks the tab when the screen is created and when it comes back. */
	@Test
	public void menuMoveSelectsTabOnCreateAndOnNewIntent() {
		// CastActivity's first menu button, with no tab screen open yet.
		Intent hot100 = fromIntro().putExtra(MenuTabActivity.INTENT_EXTRA_KEY_MENU_MOVE, 0);
		ActivityController<MenuTabActivity> controller = Robolectric.buildActivity(MenuTabActivity.class, hot100).setup();
		assertIndicators(controller.get(), 0);

		// The player's playlist button, back to the open tab screen.
		controller.newIntent(fromIntro().putExtra(MenuTabActivity.INTENT_EXTRA_KEY_MENU_MOVE, 3));
		assertIndicators(controller.get(), 3);
		assertTrue(controller.get().getLocalActivityManager().getCurrentActivity() instanceof MyCastActivity);
	}

	/** Job 7: offline, a tap on tabs 0-3 asks to refresh instead; the share tab still opens the player. */
	@Test
	public void offlineTabTapShowsRefreshDialog() {
		MenuTabActivity tabs = Robolectric.buildActivity(MenuTabActivity.class, fromIntro()).setup().get();
		ConnectivityManager cm = (ConnectivityManager) tabs.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The live network is kept so the test can restore it before confirming the dialog.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);

		tap(tabs.getTabWidget().getChildTabViewAt(2));
		AlertDialog refresh = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("네트워크가 연결되지 않았습니다.\n연결 상태를 확인해 주세요.", shadowOf(refresh).getMessage().toString());
		// The offline tap leaves the selection on tab 0 until the dialog is answered.
		assertIndicators(tabs, 0);
		shadowOf(cm).setActiveNetworkInfo(network);
		IntroTest.click(refresh, AlertDialog.BUTTON_POSITIVE);
		// Once the network is back, confirming the dialog completes the switch to tab 2 that had
		// been asked for.
		assertIndicators(tabs, 2);

		shadowOf(cm).setActiveNetworkInfo(null);
		tap(tabs.getTabWidget().getChildTabViewAt(4));
		// Offline, the share tab still starts the player and shows no dialog.
		assertEquals(BroadCastActivity.class.getName(), shadowOf((Activity) tabs).getNextStartedActivity().getComponent().getClassName());
		assertIndicators(tabs, 2);
	}
}
