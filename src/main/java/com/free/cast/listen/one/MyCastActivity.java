/*
 * Runs inside the MyCast tab of MenuTabActivity and switches a ViewFlipper between last-viewed,
 * download and favorite panels, with three image buttons whose selected state marks the visible
 * one. Favorites are refreshed from the server at most once per instance, and the
 * isUpdateFavoritesDate flag holds back the favorites panel until that refresh succeeds or the
 * list turns out empty. Last-viewed and favorites ask for a connection through a retry dialog,
 * while downloads stay reachable offline. The static instance lets the tab host open this screen
 * on downloads when launched offline, and the parent reference lets back presses move the host to
 * the Hot100 tab.
 */
package com.free.cast.listen.one;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.app.integration.app.info.AppInfoEnum;
import com.free.cast.listen.one.object.FavoritesArrayList;
import com.free.cast.listen.one.object.ProgramObject;
import com.free.cast.listen.one.object.util.FavoritesArrayListUtil;
import com.free.cast.listen.one.view.MyCastDownloadView;
import com.free.cast.listen.one.view.MyCastFavoritesView;
import com.free.cast.listen.one.view.MyCastLastviewView;
import com.mocoplex.adlib.AdlibActivity;
import com.mocoplex.adlib.AdlibAdViewContainer;
import com.elrotec.android.ui.LoadingDialog;
import com.elrotec.android.util.AndroidUtil;
import com.elrotec.android.util.LogUtil;
import com.calteto.android.freecast.R;

import java.io.SyncFailedException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCastActivity extends AdlibActivity implements View.OnClickListener {
	
	/**
	 * Set in onCreate and cleared in onDestroy; MenuTabActivity reads it right after selecting
	 * this tab.
	 */
	public static MyCastActivity instance;
	
	private AQuery aQuery;
	
	private MenuTabActivity menuTabActivity;
	
	private ViewFlipper viewFlipper;
	
	private ImageButton tabLastViewImageButton;
	private ImageButton tabDownloadImageButton;
	private ImageButton tabFavoritesImageButton;
	
	private MyCastLastviewView lastviewView;
	private MyCastDownloadView downloadView;
	private MyCastFavoritesView favoritesView;
	
	/**
	 * False until the favorites dates are refreshed from the server or found to need no refresh;
	 * once true it stays true for this instance and decides both onResume's path and whether the
	 * favorites panel may be shown.
	 */
	private boolean isUpdateFavoritesDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LogUtil.d("savedInstanceState = " + savedInstanceState);
		
		try {
			instance = this;
			setContentView(R.layout.activity_mycast);
			
			aQuery = new AQuery(this);
			
			// The cast needs this activity to run as a child of MenuTabActivity; any other parent
			// throws here, and the catch below logs it, skipping the rest of setup.
			menuTabActivity = (MenuTabActivity) getParent();
			
			tabLastViewImageButton	= (ImageButton) findViewById(R.id.mycast_cast_imagebutton);
			tabDownloadImageButton	= (ImageButton) findViewById(R.id.mycast_download_imagebutton);
			tabFavoritesImageButton	= (ImageButton) findViewById(R.id.mycast_favorites_imagebutton);
			
			viewFlipper = (ViewFlipper) findViewById(R.id.mycast_viewflipper);
			
			lastviewView = (MyCastLastviewView) findViewById(R.id.mycast_lastview_view);
			downloadView = (MyCastDownloadView) findViewById(R.id.mycast_download_view);
			favoritesView = (MyCastFavoritesView) findViewById(R.id.mycast_favorites_view);
			
			tabLastViewImageButton.setOnClickListener(this);
			tabDownloadImageButton.setOnClickListener(this);
			tabFavoritesImageButton.setOnClickListener(this);
			
			// Favorites starts selected, but setFavoritesTab flips the panel only after a refresh,
			// so until then the flipper shows whichever child it starts with.
			tabFavoritesImageButton.setSelected(true);
			tabDownloadImageButton.setSelected(false);
			tabLastViewImageButton.setSelected(false);
			
			setFavoritesTab(); // 즐겨찾기...
			
			// Ad setup comes after tab setup, so an exception earlier in the block skips the ad
			// binding too.
			setAdlibKey(getString(R.string.adlib_key));
			AdlibAdViewContainer adView = (AdlibAdViewContainer) findViewById(R.id.adlibr_view);
			bindAdsContainer(adView);
			
		} catch ( Exception e ) {
			LogUtil.e(e);
		}
	}
	
	@Override
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
		LogUtil.d();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		LogUtil.d("isUpdateFavoritesDate=" + isUpdateFavoritesDate);
		
		// After a refresh all three panels reload. Offline before any refresh only the download
		// panel reloads, since the others need the network. Online without a refresh the favorites
		// request is sent again, which also retries after an earlier failure.
		if( isUpdateFavoritesDate ) {
			lastviewView.onResume();
			downloadView.onResume();
			favoritesView.onResume();
		} else if ( AndroidUtil.getNetworkState(this) == NetworkInfo.State.UNKNOWN ) {
			downloadView.onResume();
		} else {
			setFavoritesTab();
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
		// Online, favorites is chosen again unless already selected; offline, the download panel
		// is forced, as in the host's offline launch.
		if( AndroidUtil.getNetworkState(this) != NetworkInfo.State.UNKNOWN ) {
			if( !tabFavoritesImageButton.isSelected() ) {
				setFavoritesTab();
			}
		} else {
			setDownloadViewTab();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtil.e("requestCode = " + requestCode + ", resultCode = " + resultCode + ", intent = " + data);
		LogUtil.intent(data);
	}
	
	@Override
	public void onBackPressed() {
		// super.onBackPressed is never called, so back never finishes this activity here. Online,
		// the host always moves to Hot100. Offline, the same happens while an app info object is
		// held; otherwise a playing media player leads to the home screen being started, and in
		// every other case AppApplication.exit runs.
		if( AndroidUtil.getNetworkState(this) != NetworkInfo.State.UNKNOWN ) {
			menuTabActivity.getTabHost().setCurrentTab(MenuTabActivity.MENU_HOT100_INDEX);			
		} else {
			if( AppInfoEnum.INSTANCE.getAppInfoObject() != null  ) {
				menuTabActivity.getTabHost().setCurrentTab(MenuTabActivity.MENU_HOT100_INDEX);			
			} else if(AppApplication.getMediaPlayerService().getMediaPlayer() != null &&  AppApplication.getMediaPlayerService().getMediaPlayer().isPlaying() ) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.MAIN");
				intent.addCategory("android.intent.category.HOME");
				startActivity(intent);
			} else {
				AppApplication.exit();
			}
		}
	}
	
	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		LogUtil.d("v = " + v);
		try {
			// Tapping an already-selected button does nothing. Last-view and favorites need the
			// network; downloads are always reachable. The 2 and 0 passed to showNetworkRetryDialog
			// choose which button is re-clicked after reconnecting.
			if( v.equals(tabLastViewImageButton) && !tabLastViewImageButton.isSelected() ) {
				if( AndroidUtil.getNetworkState(this) == NetworkInfo.State.UNKNOWN ) {
					showNetworkRetryDialog(2);
				} else {
					setLastViewTab();
				}
			} else if( v.equals(tabDownloadImageButton) && !tabDownloadImageButton.isSelected() ) {
				setDownloadViewTab();
			} else if( v.equals(tabFavoritesImageButton) && !tabFavoritesImageButton.isSelected() ) {
				if( AndroidUtil.getNetworkState(this) == NetworkInfo.State.UNKNOWN ) {
					showNetworkRetryDialog(0);
				} else {
					setFavoritesTab();
				}
			}
		} catch ( Throwable e ) {
			LogUtil.e(e);
		}
	}
	
	/**
	 * 최근 들은방송 Tab...
	 */
	private void setLastViewTab() {
		// The three selected flags are kept exclusive, and indexOfChild finds the panel by
		// reference, so the flipper's child order does not matter.
		tabLastViewImageButton.setSelected(true);
		tabDownloadImageButton.setSelected(false);
		tabFavoritesImageButton.setSelected(false);
		viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(lastviewView));
	}
	
	/**
	 * 다운로드방송 Tab...
	 */
	public void setDownloadViewTab() {
		// Public so MenuTabActivity can call it; the download panel reloads before it is shown,
		// even when it was already the selected panel.
		downloadView.onResume();
		tabLastViewImageButton.setSelected(false);
		tabDownloadImageButton.setSelected(true);
		tabFavoritesImageButton.setSelected(false);
		viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(downloadView));
	}
	
	/**
	 * 즐겨찾기 Tab...
	 */
	private void setFavoritesTab() {
		// Three outcomes. If already refreshed, the favorites panel is shown. If online, the
		// server is queried and this method runs again from the callback after a successful
		// answer. If offline before any refresh, nothing changes.
		if( isUpdateFavoritesDate ) {
			tabLastViewImageButton.setSelected(false);
			tabDownloadImageButton.setSelected(false);
			tabFavoritesImageButton.setSelected(true);
			viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(favoritesView));
		} else if( AndroidUtil.getNetworkState(this) != NetworkInfo.State.UNKNOWN ) {
			// 즐겨찾기 데이터 최신일자 갱신...
			LoadingDialog.show(this, false);
			
			// The loading dialog is shown before the saved list is read and is hidden either in
			// the callback's finally block or in the empty-list branch.
			final FavoritesArrayList objects = FavoritesArrayListUtil.loadData(this);
			if( objects.size() > 0 ) {
				// Program ids are joined with commas and no trailing comma; ids "12", "40" and "7"
				// give p_idx "12,40,7".
				StringBuilder params = new StringBuilder();
				for( int i = 0; i < objects.size(); i++ ) {
					params.append(objects.get(i).getProgramId());
					if( i < objects.size() - 1 ) {
						params.append(",");
					}
				}
				Map<String, Object> paramsMap = new HashMap<String, Object>();
				paramsMap.put("p_idx",  params.toString());
				LogUtil.d("params.toString() = " + paramsMap.toString() );
				
				aQuery.ajax(getString(R.string.api_favorites_recent_json), paramsMap, JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						try {
							LogUtil.d("url = " + url + "\njson = " + json);
							LogUtil.d(status);
							
							// Any status other than 200, including a failed connection, throws so
							// the catch logs it and the flag stays false.
							if( status.getCode() != 200 ) {
								throw new SyncFailedException("즐겨찾기 '최근등록일' 업데이트 실패...");
							} else {
								JSONArray array = json.getJSONArray("FAVORITES");
								if( array == null ) {
									throw new NullPointerException("즐겨찾기 업데이트 오브젝트 Null");
								}
								
								// Each array element is an object whose first key is a program id
								// and whose value holds that program's details, so {"12": {...}}
								// maps "12" to its detail object; only the first key of each
								// element is read.
								Map<String, JSONObject> map = new HashMap<String, JSONObject>();
								for( int i = 0; i < array.length(); i++ ) {
									JSONObject obj = (JSONObject) array.get(i);
									String key = obj.keys().next().toString().trim();
									LogUtil.d("obj.key = " + key + ", value = " + obj.getJSONObject(key));
									map.put(key, obj.getJSONObject(key));
								}
								
								// Favorites are matched to the response by program id, and a match
								// takes its air date, icon, name and thumbnail from the details.
								for( int i = 0; i < objects.size(); i++ ) {
									ProgramObject obj = objects.get(i);
									JSONObject jsonObject = map.get(obj.getProgramId());
									if( jsonObject != null ) {
										LogUtil.d("pName = " + obj.getProgramName() + ", jsonObject = " + jsonObject.toString());
										obj.setProgramUpdateDate(jsonObject.getString("airdate"));
										obj.setNewIcon(jsonObject.getString("icon"));
										obj.setProgramName(jsonObject.getString("p_name"));
										obj.setProgramThumb(jsonObject.getString("p_thumbnail"));
									} else {
										// 응답에 없는 프로그램은 on_air 를 'N'으로 처리...
										obj.setOnAirTime("N");
									}
								}
								
								// All favorites, matched or not, are saved together before the
								// flag is set, so an exception while matching saves nothing and
								// leaves the flag false.
								FavoritesArrayListUtil.saveAll(MyCastActivity.this, objects);
								
								isUpdateFavoritesDate = true;
								
								// The favorites panel reloads once the updated list has been
								// saved.
								favoritesView.onResume();
							}
						} catch ( Throwable e ) {
							LogUtil.e(e);
							e.printStackTrace();
						} finally {
							// Runs after success or failure. Only after success, with the flag
							// true, the call shows the favorites panel. A failure is not sent
							// again from here; the next resume asks again.
							LoadingDialog.hide();
							if( isUpdateFavoritesDate ) {
								setFavoritesTab();
							}
						}
					}
				});
			} else {
				// With no favorites there is nothing to ask the server, so the flag is set
				// directly and the recursive call takes the first branch and shows the favorites
				// panel.
				LoadingDialog.hide();
				isUpdateFavoritesDate = true;
				setFavoritesTab();
			}
		}
	}
	
	/**
	 * 다운로드/최근 들은방송 리스트 최신정보 업데이트
	 */
	public void setDownloadViewResume() {
		// Either panel can be null if onCreate failed before finding it, so each is checked on its
		// own before its cast list is refreshed.
		if( downloadView != null ) {
			downloadView.onResumeCastList();
		}
		if( lastviewView != null ) {
			lastviewView.onResumeCastList();
		}
	}
	
	public void setLastViewResume() {
		// Unlike setDownloadViewResume this has no null check, so it needs onCreate to have found
		// the last-viewed panel.
		lastviewView.onResume();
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
						if( AndroidUtil.getNetworkState(MyCastActivity.this) != NetworkInfo.State.UNKNOWN ) {
							// The retry goes back through onClick, so the selected and network
							// checks run again; 2 picks the last-viewed button, and any other
							// value picks the favorites button.
							if( tabIndex == 2 ) {
								MyCastActivity.this.onClick(tabLastViewImageButton);			
							} else {
								MyCastActivity.this.onClick(tabFavoritesImageButton);
							}
						} else {
							// Still offline: a new dialog opens, repeating until connected or
							// closed.
							showNetworkRetryDialog(tabIndex);
						}
					} catch ( Throwable e ) {
						LogUtil.e(e);
					}
				}
			});
			// The negative button only dismisses the dialog, and the visible panel stays as it
			// was.
			builder.setNegativeButton("\ub2eb\uae30", null);
			builder.show();
		} catch ( Throwable e ) {
			LogUtil.e(e);
		}
	}
}
