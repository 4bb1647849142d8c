/*
 * Tests the KukminTV screen opened from the Hot100 tab of a real tab host, using the request,
 * drawable and tab-shadow helpers in Hot100Test. In one pass the test toggles the subscription,
 * follows the join link, starts the live stream in the player and checks the server request. It
 * then returns a result that the tab host turns into a tab change.
 */
package com.free.cast.listen.one;

import static com.free.cast.listen.one.Hot100Test.awaitRequest;
import static com.free.cast.listen.one.Hot100Test.drawableRes;
import static com.free.cast.listen.one.Hot100Test.shadowOfTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calteto.android.freecast.R;
import com.free.cast.listen.one.object.CastObject;
import com.free.cast.listen.one.object.util.FavoritesArrayListUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

/** KukminTV screen (jobs.md §2.7), opened from the Hot100 tab inside the real tab host. */
public class KukminTVTest extends HostTest {

	@Test
	public void kukminTVSubscribesJoinsPlaysTheLiveStreamAndItsMenuSelectsATab() {
		MenuTabActivity tab = openTabs().get();
		// Tab activities are kept in the LocalActivityManager under their index as a string, so
		// "0" is the Hot100 screen.
		Hot100Activity hot = (Hot100Activity) tab.getLocalActivityManager().getActivity("0");
		hot.findViewById(R.id.hot100_category_kukmintv_imagebutton).performClick();
		ShadowActivity.IntentForResult opened = shadowOfTab(tab).getNextStartedActivityForResult();
		// The screen is opened for a result with request code 10000. The same pair is replayed to
		// the tab host at the end.
		assertEquals(10000, opened.requestCode);
		KukminTVActivity kukmin = Robolectric.buildActivity(KukminTVActivity.class, opened.intent).setup().get();

		ImageButton bookmark = kukmin.findViewById(R.id.kukmin_bookmark_imagebutton);
		bookmark.performClick();
		assertEquals("구독목록에 저장되었습니다.", ShadowToast.getTextOfLatestToast());
		// The button's tag tracks the state: "1" when subscribed and "0" when not, while the
		// drawable switches to the opposite action.
		assertEquals("1", bookmark.getTag());
		assertEquals(R.drawable.selector_bookmark_unsave, drawableRes(bookmark.getDrawable()));
		assertEquals(KukminTVActivity.KUKMIN_TV_GLOBAL_ID, FavoritesArrayListUtil.loadData(kukmin).get(0).getProgramId());
		bookmark.performClick();
		assertEquals("구독이 취소되었습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals("0", bookmark.getTag());
		assertEquals(R.drawable.selector_bookmark_save, drawableRes(bookmark.getDrawable()));
		// The second press removes the only subscription, so the saved list is empty again.
		assertTrue(FavoritesArrayListUtil.loadData(kukmin).isEmpty());

		kukmin.findViewById(R.id.kukmin_member_joins_imagebutton).performClick();
		Intent join = shadowOf(kukmin).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, join.getAction());
		assertEquals("http://kukmin.tv/member/union.php", join.getDataString());

		// The mark limits awaitRequest to the requests sent after the play button was pressed.
		int mark = logSeq();
		kukmin.findViewById(R.id.kukmin_play_imagebutton).performClick();
		Intent play = shadowOf(kukmin).getNextStartedActivity();
		// The play intent carries the live stream as a CastObject extra whose mp3 URL is the fixed
		// stream address.
		CastObject stream = (CastObject) play.getSerializableExtra(BroadCastActivity.INTENT_EXTRA_KEY_CAST_OBJECT);
		assertEquals("http://radio3.podbbang.com:80/kukmintv.mp3", stream.getMp3Url());
		BroadCastActivity player = Robolectric.buildActivity(BroadCastActivity.class, play).setup().get();
		assertEquals("국민TV 라디오", ((TextView) player.findViewById(R.id.broadcast_programe_title_textview)).getText().toString());
		awaitRequest(mark, "/cast365/api/v2/broadcast.asp", "c_idx=" + KukminTVActivity.KUKMIN_TV_GLOBAL_ID);
		PlayerTest.awaitPlaying(KukminTVActivity.KUKMIN_TV_GLOBAL_ID);
		// The player's data source proves that the stream URL itself reached the media player.
		assertEquals(DataSource.toDataSource("http://radio3.podbbang.com:80/kukmintv.mp3"), shadowOf(AppApplication.getMediaPlayerService().getMediaPlayer()).getDataSource());
		assertEquals("국민TV 라디오", ((TextView) player.findViewById(R.id.broadcast_cast_title_textview)).getText().toString());

		kukmin.findViewById(R.id.top_menu2_imagebutton).performClick();
		assertTrue(kukmin.isFinishing());
		ShadowActivity shadowKukmin = shadowOf(kukmin);
		assertEquals(Activity.RESULT_OK, shadowKukmin.getResultCode());
		// A Robolectric activity result is not delivered by itself, so the finished screen's code
		// and intent are handed to the tab host's shadow. This is what moves the tab host to tab
		// 1.
		shadowOfTab(tab).receiveResult(opened.intent, shadowKukmin.getResultCode(), shadowKukmin.getResultIntent());
		assertEquals(1, tab.getTabHost().getCurrentTab());
		assertTrue(tab.getLocalActivityManager().getCurrentActivity() instanceof GenreActivity);
	}
}
