package com.free.cast.listen.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;

import com.calteto.android.freecast.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The five-tab main screen.
 */
@Config(shadows = {MenuTabTest.HostTabActivity.class, MenuTabTest.HostTabHost.class, MenuTabTest.HostTabSpec.class,
		MenuTabTest.HostLocalActivityManager.class})
public class MenuTabTest extends HostTest {

	/*
	 * The tabs as a device has them. Robolectric's own TabActivity, TabHost and TabSpec shadows are
	 * a model that never starts a tab's activity; these empty ones let the framework's code run. A
	 * tab's activity, which the device starts through ActivityThread, is started here through an
	 * ActivityController as a child of the tab screen, and follows the tab screen's lifecycle.
	 */
	@Implements(TabActivity.class)
	public static class HostTabActivity extends ShadowActivity {
	}

	@Implements(TabHost.class)
	public static class HostTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class HostTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class HostLocalActivityManager {
		@RealObject
		private LocalActivityManager real;
		private final Map<String, ActivityController<? extends Activity>> children = new HashMap<>();
		private final Set<String> resumedChildren = new HashSet<>();
		private String currentId;
		private boolean resumed;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			if (currentId != null && !currentId.equals(id)) {
				pauseCurrent();
			}
			currentId = id;
			if (!children.containsKey(id)) {
				ActivityController<? extends Activity> child = Robolectric.buildActivity(
						Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
				shadowOf(child.get()).setParent(ReflectionHelpers.getField(real, "mParent"));
				children.put(id, child);
				child.create().start().postCreate(null);
			}
			if (resumed && resumedChildren.add(id)) {
				children.get(id).resume();
			}
			return getActivity(id).getWindow();
		}

		private void pauseCurrent() {
			if (resumedChildren.remove(currentId)) {
				children.get(currentId).pause();
			}
		}

		@Implementation
		protected Activity getActivity(String id) {
			return children.containsKey(id) ? children.get(id).get() : null;
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return getActivity(currentId);
		}

		@Implementation
		protected void dispatchResume() {
			resumed = true;
			if (currentId != null && resumedChildren.add(currentId)) {
				children.get(currentId).resume();
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			resumed = false;
			pauseCurrent();
		}

		@Implementation
		protected void dispatchStop() {
			children.values().forEach(ActivityController::stop);
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			children.values().forEach(ActivityController::destroy);
			children.clear();
		}
	}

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
			ViewGroup indicator = (ViewGroup) tabs.getTabWidget().getChildTabViewAt(i);
			ImageView background = (ImageView) indicator.getChildAt(0);
			ImageView icon = (ImageView) indicator.getChildAt(1);
			assertEquals("background " + i, i == selected ? R.drawable.top_bg_on : BACKGROUNDS_OFF[i],
					shadowOf(background.getBackground()).getCreatedFromResId());
			assertEquals("icon " + i, i == selected ? ICONS_ON[i] : ICONS_OFF[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}

	/** A finger down and up on the view, as the user taps it. */
	private static void tap(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent fromIntro() {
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
		Intent player = shadowOf((Activity) tabs).getNextStartedActivity();
		assertEquals(BroadCastActivity.class.getName(), player.getComponent().getClassName());
		assertTrue(player.getBooleanExtra("INTENT_EXTRA_KEY_CONTINUE", false));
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
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);

		tap(tabs.getTabWidget().getChildTabViewAt(2));
		AlertDialog refresh = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("네트워크가 연결되지 않았습니다.\n연결 상태를 확인해 주세요.", shadowOf(refresh).getMessage().toString());
		assertIndicators(tabs, 0);
		shadowOf(cm).setActiveNetworkInfo(network);
		IntroTest.click(refresh, AlertDialog.BUTTON_POSITIVE);
		assertIndicators(tabs, 2);

		shadowOf(cm).setActiveNetworkInfo(null);
		tap(tabs.getTabWidget().getChildTabViewAt(4));
		assertEquals(BroadCastActivity.class.getName(), shadowOf((Activity) tabs).getNextStartedActivity().getComponent().getClassName());
		assertIndicators(tabs, 2);
	}
}
