/*
 * Hosts the app's five top-level screens as tabs, each drawn by a TabView whose background and
 * icon swap between on and off images. Tab tags are the index strings "0" to "4", so onTabChanged
 * parses a tag straight into a MENU_*_INDEX value. Choosing the share tab launches a broadcast
 * screen and sends the host back to the last recorded tab. Touches on the first four tabs while
 * the network state is UNKNOWN are consumed and replaced by a retry dialog that switches tabs only
 * once connected. A static instance, set in onCreate and cleared in onDestroy, lets other code
 * reach the host.
 */
package com.free.cast.listen.one;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;

import com.androidquery.AQuery;
import com.elrotec.android.util.AndroidUtil;
import com.elrotec.android.util.LogUtil;
import com.calteto.android.freecast.R;

import java.util.Random;

public class MenuTabActivity extends TabActivity implements TabHost.OnTabChangeListener, View.OnClickListener {
	
	/**
	 * Holds the live host between onCreate and onDestroy; getInstance returns null outside that
	 * span.
	 */
	private static MenuTabActivity instance;
	
	private Random random = new Random();
	
	private TabHost tabHost;
	
	private AQuery aQuery;
	
	/** Intent 전달값 */
	public static final String INTENT_EXTRA_KEY_OFF_LINE_MODE = "INTENT_EXTRA_KEY_OFF_LINE_MODE";
	public static final String INTENT_EXTRA_KEY_MENU_MOVE = "INTENT_EXTRA_KEY_MENU_MOVE";
	
	/**
	 * Last non-share tab shown; the share tab jumps back here, so it stays 0 until a tab change
	 * records another index.
	 */
	private int currentTabIndex;
	
	public static final int MENU_HOT100_INDEX	= 0;
	public static final int MENU_GENRE_INDEX	= 1;
	public static final int MENU_SEARCH_INDEX	= 2;
	public static final int MENU_MYCAST_INDEX	= 3;
	public static final int MENU_SHARE_INDEX	= 4;
	
	/**
	 * Five indicator views, where element i belongs to the tab whose tag and index are i.
	 */
	private TabView tabViewArray[];
	
	public static MenuTabActivity getInstance() {
		return instance;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instance = this;
		
		LogUtil.d("savedInstanceState = " + savedInstanceState);
		
		try {
			setContentView(R.layout.tab_activity_menu);
			
			aQuery = new AQuery(this);
			
			tabHost = getTabHost();
			tabHost.setOnTabChangedListener(this);
			
			// The indicators must exist before addTab because each tab spec takes its view as the
			// indicator.
			tabViewArray = new TabView[5];
			for( int i = 0; i < tabViewArray.length; i++ ) {
				tabViewArray[i] = new TabView(this, i);
			}
			
			tabHost.addTab(tabHost.newTabSpec("0")
					.setIndicator(tabViewArray[0])
					.setContent(new Intent(this, Hot100Activity.class)));
	
			tabHost.addTab(tabHost.newTabSpec("1")
					.setIndicator(tabViewArray[1])
					.setContent(new Intent(this, GenreActivity.class)));
			
			tabHost.addTab(tabHost.newTabSpec("2")
					.setIndicator(tabViewArray[2])
					.setContent(new Intent(this, SearchActivity.class)));
			
			tabHost.addTab(tabHost.newTabSpec("3")
					.setIndicator(tabViewArray[3])
					.setContent(new Intent(this, MyCastActivity.class)));
			
			tabHost.addTab(tabHost.newTabSpec("4")
					.setIndicator(tabViewArray[4])
					.setContent(new Intent(this, CastShareActivity.class)));
	
			LogUtil.intent(getIntent());
			// The menu-move extra wins over the offline extra when both are present. Either one
			// returns early and skips the explicit onTabChanged("0") below, so the menu-move branch
			// draws the indicators itself (index 0, already current, fires no change). A missing or
			// -1 index leaves the host on its default tab.
			if( getIntent() != null ) {
				if( getIntent().hasExtra(INTENT_EXTRA_KEY_MENU_MOVE) ){
					int menuIndex = getIntent().getExtras().getInt(INTENT_EXTRA_KEY_MENU_MOVE, -1);
					LogUtil.d("menuIndex = " + menuIndex);
					if( menuIndex > -1 ) {
						tabHost.setCurrentTab(menuIndex);
					}
					onTabChanged(tabHost.getCurrentTabTag());
					return;
				} else if( getIntent().hasExtra(INTENT_EXTRA_KEY_OFF_LINE_MODE) ){
					boolean isOffLine = getIntent().getExtras().getBoolean(INTENT_EXTRA_KEY_OFF_LINE_MODE);
					if( isOffLine ) {
						// MyCastActivity.instance is set in that activity's onCreate, so the
						// MyCast tab is selected first and only then switched to its downloads
						// panel.
						tabHost.setCurrentTab(MENU_MYCAST_INDEX);
						LogUtil.i("MyCastActivity.instance = " + MyCastActivity.instance);
						MyCastActivity.instance.setDownloadViewTab();
					}
					return;
				}
			}
			// On the plain launch path the direct onTabChanged call paints the Hot100 indicator on
			// and the other four off, giving the indicators their first images.
			tabHost.setCurrentTab(0);
			onTabChanged("0");
		} catch ( Exception e ) {
			LogUtil.e(e);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.d();
		
		instance = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.d();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.d();
	}
	
	@Override
	public void onBackPressed() {
		LogUtil.d();
		super.onBackPressed();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		LogUtil.intent(intent);
		
		// A missing intent, or one without extras, leaves the current tab unchanged.
		if( intent == null || intent.getExtras() == null ) {
			return;
		}
		
		// Unlike onCreate, only the menu-move extra is read here and the offline flag is ignored;
		// -1 (absent) keeps the current tab.
		int menuIndex = intent.getExtras().getInt(INTENT_EXTRA_KEY_MENU_MOVE, -1);
		LogUtil.d("menuIndex = " + menuIndex);
		if( menuIndex > -1 ) {
			tabHost.setCurrentTab(menuIndex);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		LogUtil.e("requestCode = " + requestCode + ", resultCode = " + resultCode + ", intent = " + data);
		LogUtil.intent(data);

		// Only a successful result for the CastActivity request code that carries data moves the
		// tab; -1 in the selected-menu extra means none.
		if( requestCode == CastActivity.ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK &&  data != null  ) {
			int selectedIndex = data.getIntExtra("INTENT_EXTRA_KEY_SELECTED_MENU_INDEX", -1);
			LogUtil.d("selectedIndex = " + selectedIndex);
			if( selectedIndex > -1 ) {
				tabHost.setCurrentTab(selectedIndex);
			}
		}
	}
	
	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
	}
	
	/**
	 * @see android.widget.TabHost.OnTabChangeListener#onTabChanged(java.lang.String)
	 */
	@Override
	public void onTabChanged(String tagId) {
		LogUtil.d("tagId = " + tagId);
		// This local index shadows the currentTabIndex field, which is written only in the
		// non-share branch below.
		int currentTabIndex = Integer.parseInt(tagId);
	try {
			LogUtil.d("AndroidUtil.getNetworkState(this) = " + AndroidUtil.getNetworkState(this));
    	LogUtil.d("tabHost.getTabWidget().getTabCount() = " + tabHost.getTabWidget().getTabCount());
			// Calls that arrive while fewer than five tabs exist, as while onCreate is still
			// adding them, change nothing.
			if( tabHost.getTabWidget().getTabCount() == 5) {
				
				// For the share tab the field still holds the previous index, so setCurrentTab
				// returns there and fires this method again for that tag, which redraws the
				// indicators. Example: on Genre (1), tapping share starts the broadcast screen and
				// the host goes back to tab 1.
				if (currentTabIndex == MENU_SHARE_INDEX) {
					onClickBroadCastActivity();
					tabHost.setCurrentTab(this.currentTabIndex);
				} else {
					this.currentTabIndex = currentTabIndex;
					
					// Only the matching indicator gets the shared on background; the off
					// backgrounds depend on position, with the first and last tabs using their own
					// images.
					tabViewArray[0].setBackground(currentTabIndex == MENU_HOT100_INDEX ? R.drawable.top_bg_on : R.drawable.top_bg1_off);
					tabViewArray[1].setBackground(currentTabIndex == MENU_GENRE_INDEX ? R.drawable.top_bg_on : R.drawable.top_bg2_off);
					tabViewArray[2].setBackground(currentTabIndex == MENU_SEARCH_INDEX ? R.drawable.top_bg_on : R.drawable.top_bg2_off); 
					tabViewArray[3].setBackground(currentTabIndex == MENU_MYCAST_INDEX ? R.drawable.top_bg_on : R.drawable.top_bg2_off);
					tabViewArray[4].setBackground(currentTabIndex == MENU_SHARE_INDEX ? R.drawable.top_bg_on : R.drawable.top_bg3_off);
					
					tabViewArray[0].setImage(currentTabIndex == MENU_HOT100_INDEX ? R.drawable.top_menu_1_on : R.drawable.top_menu_1_off);
					tabViewArray[1].setImage(currentTabIndex == MENU_GENRE_INDEX ? R.drawable.top_menu_2_on : R.drawable.top_menu_2_off);
					tabViewArray[2].setImage(currentTabIndex == MENU_SEARCH_INDEX ? R.drawable.top_menu_3_on : R.drawable.top_menu_3_off); 
					tabViewArray[3].setImage(currentTabIndex == MENU_MYCAST_INDEX ? R.drawable.top_menu_4_on : R.drawable.top_menu_4_off);
					tabViewArray[4].setImage(currentTabIndex == MENU_SHARE_INDEX ? R.drawable.top_menu_5_on : R.drawable.top_menu_5_off);
					
					// The child activity for the current tag is fetched only to be logged.
					Activity currentActivity = getLocalActivityManager().getActivity(tabHost.getCurrentTabTag());
					LogUtil.d("currentActivity = " + currentActivity);
				}
			}		
	 } catch (Exception e) {
		LogUtil.e(e);
	 }
	}
	
	
	/**
	 * 공유 탭을 선택한 경우 방송 화면을 띄운다...
	 */
	private void onClickBroadCastActivity() {
		// REORDER_TO_FRONT brings an existing broadcast screen forward instead of stacking another
		// one; the continue extra goes with it.
		Intent intent = new Intent(this, BroadCastActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("INTENT_EXTRA_KEY_CONTINUE", true);
		startActivity(intent);  
	}
	
	private class TabView extends FrameLayout implements View.OnTouchListener {

		ImageView backgroundImageView;
		ImageView iconImageView;
		
		/**
		 * Tab position this view stands for, compared with MENU_SHARE_INDEX in onTouch.
		 */
		int index;

		public TabView(Context c, int index) {
			super(c);
			this.index = index;
			
			backgroundImageView = new ImageView(getContext());
			iconImageView = new ImageView(getContext());
			
			// A FrameLayout draws its children in order, so the background goes first and the icon
			// sits above it, the background spanning the width and the icon centered.
			this.addView(backgroundImageView);
			this.addView(iconImageView);
			
			this.setOnTouchListener(this);
			
			backgroundImageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,  LayoutParams.WRAP_CONTENT));
			iconImageView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL));
		}
		
		public void setImage(int drawableId) {
			iconImageView.setImageResource(drawableId);
		}
		
		public void setBackground(int drawableId) {
			backgroundImageView.setBackgroundResource(drawableId);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			LogUtil.d("v = " + v + ", event = " + event);
			// 네트워크 미연결 상태에서 공유 외의 탭을 누르면 탭 이동 대신 확인 창을 띄운다
			if( event.getAction() == MotionEvent.ACTION_UP && ( AndroidUtil.getNetworkState(MenuTabActivity.this) == NetworkInfo.State.UNKNOWN && index < MENU_SHARE_INDEX  ) ) {
				showNetworkRetryDialog(index);
				// Consuming the up event keeps the tab widget from switching tabs.
				return true;
			}
			
			// Returning false lets the touch reach the tab widget's normal handling, so the tab is
			// selected as usual, including the share tab while offline.
			return false;
		}
		
	}

	/**
	 * 네트워크 상태가 미 연결일 경우...
	 */
	private void showNetworkRetryDialog(final int tabIndex) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("\ub124\ud2b8\uc6cc\ud06c\uac00 \uc5f0\uacb0\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4.\n\uc5f0\uacb0 \uc0c1\ud0dc\ub97c \ud655\uc778\ud574 \uc8fc\uc138\uc694.");
			builder.setPositiveButton("\uc0c8\ub85c\uace0\uce68", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// The retry button checks the network again: when connected it switches to
						// the touched tab, otherwise it opens a fresh copy of the same dialog,
						// repeating until connected or closed.
						if( AndroidUtil.getNetworkState(MenuTabActivity.this) != NetworkInfo.State.UNKNOWN ) {
							tabHost.setCurrentTab(tabIndex);
						} else {
							showNetworkRetryDialog(tabIndex);
						}
					} catch ( Throwable e ) {
						LogUtil.e(e);
					}
				}
			});
			// The negative button has no listener, so it only dismisses the dialog and the tab
			// stays as it was.
			builder.setNegativeButton("\ub2eb\uae30", null);
			builder.show();
		} catch ( Throwable e ) {
			LogUtil.e(e);
		}
	}
	
}
