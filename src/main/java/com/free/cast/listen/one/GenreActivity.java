/*
 * Genre tab screen that flips between a genre list and the programs of one chosen genre, with an
 * ad banner underneath. It must run inside MenuTabActivity, which it reads through getParent() to
 * switch tabs. Picking a genre goes through setGenreProgramListView, which loads programs and
 * flips forward, while resume, a new intent and back check the current page id to decide whether
 * to refresh or flip back.
 */
package com.free.cast.listen.one;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ViewFlipper;

import com.free.cast.listen.one.view.GenreListView;
import com.free.cast.listen.one.view.GenreProgramListView;
import com.mocoplex.adlib.AdlibActivity;
import com.mocoplex.adlib.AdlibAdViewContainer;
import com.elrotec.android.util.LogUtil;
import com.calteto.android.freecast.R;

public class GenreActivity extends AdlibActivity {

	private MenuTabActivity menuTabActivity;

	private ViewFlipper viewFlipper;
	private GenreListView genreListView;
	private GenreProgramListView genreProgramListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.d("savedInstanceState = " + savedInstanceState);

		try {
			setContentView(R.layout.activity_genre);

			// The cast fails unless MenuTabActivity hosts this activity; the exception is caught
			// below, and the rest of the setup is skipped.
			menuTabActivity = (MenuTabActivity) getParent();

			viewFlipper = (ViewFlipper) findViewById(R.id.genre_viewflipper);
			genreListView = (GenreListView) findViewById(R.id.genre_listview_layout);
			genreProgramListView = (GenreProgramListView) findViewById(R.id.genre_program_listview_layout);

			// Ids mark the flipper pages: 0 = genre list, 1 = program list
			genreListView.setId(0);
			genreProgramListView.setId(1);

			LogUtil.d("viewFlipper = " + viewFlipper);
			LogUtil.d("viewFlipper.getChildCount() = " + viewFlipper.getChildCount());

			setAdlibKey(getString(R.string.adlib_key));
			AdlibAdViewContainer adView = (AdlibAdViewContainer) findViewById(R.id.adlibr_view);
			bindAdsContainer(adView);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.d();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.d();
		
		try {
			// Only the program page refreshes on resume; the genre list is left as it is.
			if (viewFlipper.getCurrentView().getId() == 1) {
				genreProgramListView.onResume();
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.d();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		LogUtil.intent(intent);
		super.onNewIntent(intent);

		// A new intent always returns the user from the program page to the genre list.
		if (viewFlipper.getCurrentView().getId() == 1) {
			viewFlipper.showPrevious();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		LogUtil.e("requestCode = " + requestCode + ", resultCode = " + resultCode + ", intent = " + intent);
		LogUtil.intent(intent);
	}

	@Override
	public void onBackPressed() {
		// Back first goes one page back; from the genre list it switches to the Hot100 tab instead
		// of closing the activity.
		if (viewFlipper.getCurrentView().getId() == 1) {
			viewFlipper.showPrevious();
		} else {
			menuTabActivity.getTabHost().setCurrentTab(MenuTabActivity.MENU_HOT100_INDEX);
		}
	}

	public ViewFlipper getViewFlipper() {
		return viewFlipper;
	}

	/**
	 * Clearing first keeps the previous genre's rows from showing while the new request loads, and
	 * showNext then moves from page 0 to page 1.
	 */
	public void setGenreProgramListView(String genreName, String genreId) {
		genreProgramListView.clearList();
		genreProgramListView.netReqList(genreName, genreId, "NEW", 1);
		viewFlipper.showNext();
	}
}
