/*
 * Shows one program's details with a cast tab and a review tab, and handles bookmarks, episode
 * alerts and sharing for it. onCreate takes the program from a serialized intent extra, or only
 * its pid from the intent URI's query. When the extra has no thumbnail, or only a pid is known,
 * netReqProgramInformation fetches the program and its callback runs the same checks: bookmark,
 * review count and episode alert. onNewIntent repeats the URI handling for an instance that is
 * already running. Button state lives in view tags and selected flags that the click handlers
 * read, and a static instance lets other code reach the current screen's program, scroll view and
 * tab counts.
 */
package com.free.cast.listen.one;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.free.cast.listen.one.object.CastObjects;
import com.free.cast.listen.one.object.FavoritesArrayList;
import com.free.cast.listen.one.object.ProgramObject;
import com.free.cast.listen.one.object.interfaces.MenuButtonIds;
import com.free.cast.listen.one.object.util.EpisodeArrayListUtil;
import com.free.cast.listen.one.object.util.FavoritesArrayListUtil;
import com.free.cast.listen.one.view.CastActivityCastTabView;
import com.free.cast.listen.one.view.CastActivityReplyTabView;
import com.free.cast.listen.one.view.VirtualKeyboardLayout;
import com.google.gson.Gson;
import com.kakao.AppActionBuilder;
import com.kakao.AppActionInfoBuilder;
import com.kakao.KakaoLink;
import com.kakao.KakaoTalkLinkMessageBuilder;
import com.mocoplex.adlib.AdlibActivity;
import com.mocoplex.adlib.AdlibAdViewContainer;
import com.elrotec.android.ui.LoadingDialog;
import com.elrotec.android.util.AndroidUtil;
import com.elrotec.android.util.LogUtil;
import com.elrotec.android.util.StringUtils;
import com.calteto.android.freecast.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 프로그램 정보 및 해당 프로그램의 캐스트 정보를 보여주는 화면
 * Activity 이동 시, Intent 를 이용하여 (매핑 키 : String)INTENT_EXTRA_KEY_SELECTED_MENU_INDEX - 선택된 MenuButton 위치)를 넘어 오면 메뉴 버튼 백그라운드 이미지를 바꾸고,
 * (매핑 키 : String)INTENT_EXTRA_KEY_PROGRAM_OBJECT 혹은 Uri (카카오링크이동시)를 넘어 오면 프로그램 정보 셋팅>캐스트 정보 셋팅 >리뷰 카운트 셋팅,
 */
public class CastActivity extends AdlibActivity implements View.OnClickListener, VirtualKeyboardLayout.VirtualKeyboardListener {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null before the first onCreate and after
	 * the screen is destroyed.
	 */
	public static CastActivity  instance;

	/** 프로그램 정보 */
	private ProgramObject programObject;

	/** 썸네일 이미지 */
	private ImageView thumbImageView;

	/** 방송제목 */
	private TextView titleTextView;

	/** 소개글 */
	private TextView subTitleTextView;

	/** 북마크 버튼 */
	private ImageButton bookmarkImageButton;

	/** 카카오 버튼 */
	private ImageButton katokImageButton;

	/** 캐스트탭, 리뷰탭 보여주는ViewFlipper */
	private ViewFlipper castActivityViewFlipper;

	/** 캐스트탭 뷰 Class */
	private CastActivityCastTabView castTabView;

	/** 캐스트탭 개수 */
	private TextView castCountTextView;

	/** 리뷰탭 뷰 Class */
	private CastActivityReplyTabView replyTabView;

	/** 리뷰탭 개수 */
	private TextView replyCountTextView;

	/** 스크롤뷰 */
	private ScrollView scrollView;

	/** Intent 로 넘어온 메뉴번호 (이동관련) */
	private int menuIndex;

	/** 메뉴 버튼들*/
	private ImageButton[] menuButtons;

	/** AQuery 객체 */
	private AQuery aQuery;

	/** 선택된 메뉴 번호를 가지고 있는 Intent extra 상수 값 */
	public static final String INTENT_EXTRA_KEY_SELECTED_MENU_INDEX = "INTENT_EXTRA_KEY_SELECTED_MENU_INDEX";

	/** 프로그램 정보를 가지고 있는 Intent extra 상수 값 */
	public static final String INTENT_EXTRA_KEY_PROGRAM_OBJECT = "INTENT_EXTRA_KEY_PROGRAM_OBJECT";

	/** 캐스트리스팅순서, 카카오톡 링크를 통해 시작된 경우 전달 받은 프로그램 고유 번호 */
	private String intentCastListOrdering;
	/**
	 * Stays 0 unless the URI query gives a positive number, and a value above 0 marks entry by
	 * link or push. It is never reset, so on a later onNewIntent without a URI the same program is
	 * fetched again.
	 */
	private int intentDataPid;

	/** 방송보기 구분 버튼 - 방송 보기 목록 모두보기 버튼 */
	private boolean  isBroadCastPlayListButton;


	public static final int ACTIVITY_REQUEST_CODE = 10000;

	private ImageButton infoImageButton;

	/**
	 * After checkEpisode exactly one of this On/Off pair is selected, and both carry the program
	 * id as their tag, which onClick passes to the alarm handlers.
	 */
	private ImageButton btnAlarmOn;
	private ImageButton btnAlarmOff;

	/**
	 * Returns null when no screen is alive, so callers must check before use.
	 */
	public static CastActivity getInstance() {
		return instance;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogUtil.d("savedInstanceState = " + savedInstanceState);

		// Published before the views are built, so code reached during setup that calls
		// getInstance already sees this screen.
		instance = this;

		try {
			LogUtil.intent(getIntent());
			// This activity is passed in and also implements VirtualKeyboardListener, whose
			// callback clears the review input's focus when the keyboard hides.
			VirtualKeyboardLayout layout = new VirtualKeyboardLayout(this, R.layout.activity_cast);
			setContentView(layout);
			// A failure here is only logged, so setup goes on with a null ordering, which is
			// passed as is to castTabView.netReqList.
			try {
				intentCastListOrdering = getIntent().getStringExtra("INTENT_EXTRA_KEY_CAST_ACTIVITY_LIST_ORDERING");
			} catch(Exception ex) {
				LogUtil.e(ex);
			}
			LogUtil.e("initentCastListOrdering = " + intentCastListOrdering);

			// Without extras the defaults are: not opened from the play-list button, menu index 0,
			// and a null program.
			isBroadCastPlayListButton = getIntent().getBooleanExtra("INTENT_EXTRA_KEY_BORAD_CAST_PLAYLIST_BUTTON", false);
			menuIndex = getIntent().getIntExtra(INTENT_EXTRA_KEY_SELECTED_MENU_INDEX, 0);
			programObject = (ProgramObject)getIntent().getSerializableExtra(INTENT_EXTRA_KEY_PROGRAM_OBJECT);
			LogUtil.d("menuIndex = " + menuIndex);
			LogUtil.d("programObject = " + programObject);

			// One button per id in MenuButtonIds.MENU_ID. Each goes to onClick, where a match
			// opens MenuTabActivity at that index.
			menuButtons = new ImageButton[MenuButtonIds.MENU_ID.length];
			for(int i=0; i<menuButtons.length; i++)
			{
				menuButtons[i] = (ImageButton)findViewById(MenuButtonIds.MENU_ID[i]);
				menuButtons[i].setOnClickListener(this);

			}

			// Any index from 0 up is highlighted and -1 is skipped. The index must be below
			// menuButtons.length, otherwise the access throws and the outer catch skips all
			// remaining setup.
			if(menuIndex > -1)
			{
				menuButtons[menuIndex].setBackgroundResource(R.drawable.top_bg_on);
			}


			thumbImageView = (ImageView)findViewById(R.id.program_cast_thumb_imageview);
			titleTextView = (TextView)findViewById(R.id.program_cast_title_textview);
			subTitleTextView = (TextView)findViewById(R.id.program_cast_sub_title_textview);
			bookmarkImageButton = (ImageButton)findViewById(R.id.program_cast_bookmark_imagebutton);
			katokImageButton = (ImageButton)findViewById(R.id.program_cast_katok_imagebutton);
			castActivityViewFlipper = (ViewFlipper)findViewById(R.id.cast_tab_viewflipper);
			castTabView = (CastActivityCastTabView)findViewById(R.id.cast_activity_cast_tab_view);
			replyTabView = (CastActivityReplyTabView)findViewById(R.id.cast_activity_reply_tab_view);
			castCountTextView = (TextView)findViewById(R.id.cast_activity_cast_tab_count_textview);
			replyCountTextView = (TextView)findViewById(R.id.cast_cativity_reply_count_textview);
			scrollView = (ScrollView)findViewById(R.id.cast_activity_scrollview);
			infoImageButton = (ImageButton)findViewById(R.id.program_cast_info_imagebutton);
			btnAlarmOn = (ImageButton) findViewById(R.id.btn_alarm_on);
			btnAlarmOff = (ImageButton) findViewById(R.id.btn_alarm_off);

			//ViewFlipper 에서 현재 탭(0: 캐스트, 1: 리뷰)을 구분하기 위한 ID
			castTabView.setId(0);
			replyTabView.setId(1);

			bookmarkImageButton.setOnClickListener(this);
			katokImageButton.setOnClickListener(this);
			castCountTextView.setOnClickListener(this);
			replyCountTextView.setOnClickListener(this);
			infoImageButton.setOnClickListener(this);
			btnAlarmOn.setOnClickListener(this);
			btnAlarmOff.setOnClickListener(this);

			// The tab labels start with cast selected, and the tab click handlers keep this state
			// in step with the flipper child ids 0 and 1.
			castCountTextView.setSelected(true);
			replyCountTextView.setSelected(false);

			// Link or push entry: the query is split on '=' and the second piece is parsed, so
			// "pid=123" gives 123, while "pid=12&x=3" gives "12&x", which fails to parse. Any
			// failure (no host, no query, no '=', not a number) is caught and logged, and
			// intentDataPid stays 0.
			Uri uri = getIntent().getData();
			if(uri != null) {
				LogUtil.d("uri = " + uri.toString());
				LogUtil.d("uri.getHost() = " + uri.getHost());
				LogUtil.d("uri.getPath() = " + uri.getPath());
				LogUtil.d("uri.getQuery() = " + uri.getQuery());
				LogUtil.d("uri.getFragment() = " + uri.getFragment());

				//에피소드 푸쉬인 경우 알림 카운트 초기화
				try {

					// Only the episode host resets the stored notification count to "0". Other
					// hosts go straight to pid parsing, and a null host throws before the pid is
					// read.
					if(uri.getHost().equalsIgnoreCase(getString(R.string.episode_host))) {
						StringUtils.setAppPreferences(this, "SharedPreferences_key_Episode_Notification_cnt", "0");
					}

					int pid = Integer.parseInt(uri.getQuery().split("=")[1]);
					LogUtil.d("pid = " + pid);

					// A positive pid switches every menu button to the off background, which
					// undoes the highlight set from menuIndex.
					if(pid > 0) {
						intentDataPid = pid;
						//메뉴의 백그라운드 색상 변경
						for(int i=0; i<menuButtons.length; i++)
						{
							menuButtons[i].setBackgroundResource(R.drawable.top_bg1_off);
						}
					}
				}
				catch(Exception ex) {
					LogUtil.e("getIntent().getData() e : " + ex);
				}
			}


			LogUtil.d("intentDataPid = " + intentDataPid);
			// This must be created before the requests below, because netReqProgramInformation and
			// netReplyCount both send through aQuery.
			aQuery = new AQuery(this);

			//캐스트정보를 액티비티를 통해 넘어온 정보로 셋팅
			if(programObject != null && programObject.getProgramId() != null && programObject.getProgramId().trim().length() > 0)
			{
				LogUtil.d("programObject.getProgramThumb() = " + programObject.getProgramThumb());
				LogUtil.d("programObject.getProgramName() = " + programObject.getProgramName());
				LogUtil.d("programObject.getIntroduce() = " + programObject.getIntroduce());

				// With a thumbnail the extra counts as complete and the checks run at once.
				// Without one, netReqProgramInformation fills the program from the server and runs
				// the same checks in its callback.
				if(programObject.getProgramThumb()!=null) {
					AQuery tmpAq = new AQuery(this);
					tmpAq.id(thumbImageView).image(programObject.getProgramThumb());
					titleTextView.setText(programObject.getProgramName());
					subTitleTextView.setText(programObject.getIntroduce());
					checkBookmark();		//북마크 체크
					netReplyCount();		//리뷰 카운트 가져오기
					checkEpisode(programObject.getProgramId());  //에피소드 체크
				}
				else {
					netReqProgramInformation(programObject.getProgramId());
				}

				//캐스트 목록 요청 & 레이아웃 셋팅
				castTabView.netReqList(intentCastListOrdering);

				//리뷰목록 요청 & 레이아웃 셋팅
				replyTabView.netReqList(1);
			}
			else {
				LogUtil.d("intentDataPid 가 0 크면, 카톡에서 들어온 건다.. intentDataPid = " + intentDataPid);
				// With no usable program extra, a positive link pid starts from an empty
				// ProgramObject that the fetch callback fills. Otherwise a toast says the code is
				// wrong and the program views stay empty.
				if(intentDataPid > 0) {
					programObject = new ProgramObject();
					netReqProgramInformation(String.valueOf(intentDataPid));
				}
				else {

					Toast.makeText(this, "코드가 정확하지 않습니다. 다시 시도해 주세요.", Toast.LENGTH_LONG).show();

				}
			}

			//adlib 관련설정
			setAdlibKey(getString(R.string.adlib_key));
			// Reached only if nothing above threw, since the whole setup shares one try block.
			AdlibAdViewContainer adView = (AdlibAdViewContainer) findViewById(R.id.adlibr_view);
			bindAdsContainer(adView);
		}
		catch(Exception ex) {
			LogUtil.e(ex);
		}
	}

	/**
	 * 카카오톡 버튼 클릭 시 동작
	 * 프로그램 고유 번호와 썸네일 Url 을 카카오링크로 전달한다.
	 */
	private void onClickKatokImageButton() {
		// Shares the current program: its id becomes the link's execute parameter, and its name
		// and thumbnail go into the message.
		LogUtil.d("onClickKatokImageButton()");
		AppApplication.getIntroBannerApiObject().getKakaoLinkUrl();
		String execUrl = programObject.getProgramId();

		setCommunityKakaoLink(getString(R.string.app_name), programObject.getProgramName(), execUrl, programObject.getProgramThumb());
	}

	/**
	 * 카카오톡을 통해 링크를 전달한다.
	 * @param title
	 * @param msg
	 * @param linkUrl
	 * @param imgUrl
	 */
	@JavascriptInterface
	public void setCommunityKakaoLink(String title, String msg, final String linkUrl, String imgUrl){
		// Marked @JavascriptInterface, so it can be called from a WebView script thread. The
		// message is therefore built and sent inside runOnUiThread.
		LogUtil.d("setCommunityKakaoLink::call::title="+ title);
		LogUtil.d("setCommunityKakaoLink::call::msg="+ msg);
		LogUtil.d("setCommunityKakaoLink::call::linkUrl="+ linkUrl);
		LogUtil.d("setCommunityKakaoLink::call::imgUrl="+ imgUrl);

		final String _title = title;
		final String _msg = msg;
		final String _linkUrl = linkUrl;
		final String _imgUrl = imgUrl;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					KakaoLink kakaoLink = KakaoLink.getKakaoLink(CastActivity.this);
					KakaoTalkLinkMessageBuilder messageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();

			    	// The text is the title in brackets, a newline, then the message: title "A"
			    	// and msg "B" give "[A]\nB".
			    	messageBuilder.addText("[" + _title + "]\n" + _msg);

			    	// An empty image URL adds no image, and a non-empty one is added at 100 by
			    	// 100. A null URL throws here, the catch below only logs it, and nothing is
			    	// sent.
			    	if(!_imgUrl.equals("")){
			    		messageBuilder.addImage(_imgUrl, 100, 100);
			    	}

			    	AppActionBuilder appActionBuilder = new AppActionBuilder();

			    	// The execute parameter has the form "pid=<id>", the same form that onCreate
			    	// and onNewIntent split on '=' to read the pid from a URI query.
			    	appActionBuilder.addActionInfo(AppActionInfoBuilder.createAndroidActionInfoBuilder()
			    		     .setExecuteParam("pid=" + _linkUrl)      //optional, default ""
			    		     .setMarketParam("referrer=kakaotalklink")//optional, default ""
			    			.build());

					messageBuilder.addAppButton(getString(R.string.kakao_app_button_name), appActionBuilder.build());
			    	kakaoLink.sendMessage(messageBuilder.build(), CastActivity.this);
				}
				catch (Exception e) {
					LogUtil.e(e);
				}
			}
			});

	}


	/**
	 * 프로그램 정보 가져오기
	 *
	 * @param pid
	 */
	private void netReqProgramInformation(String pid) {
		try {

			// Formats the cast list URL with the pid, 1 and "DESC". The response also carries the
			// program fields copied below.
			String url = String.format(getString(R.string.api_cast_list_json), pid, 1, "DESC");

			LogUtil.d("url = " + url);

			aQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject object, AjaxStatus status) {
					try {
						// A failed request gives a null object, so object.toString() below throws
						// and the catch only logs it. The screen then keeps what it already
						// showed.
						LogUtil.d("url = " + url + "\nobject = " + object);
						LogUtil.d(status);

						Gson gson = new Gson();
						// Fields are copied into the existing programObject instead of replacing
						// it, so code holding the object from getProgramObject sees the update.
						CastObjects tmpCastObjects = gson.fromJson(object.toString(), CastObjects.class);
						programObject.setProgramId(tmpCastObjects.getProgramId());
						programObject.setProgramName(tmpCastObjects.getProgramName());
						programObject.setProgramUpdateDate(tmpCastObjects.getProgramUpdateDate());
						programObject.setGenreName(tmpCastObjects.getGenreName());
						programObject.setNewIcon(tmpCastObjects.getProgramNewIcon());
						programObject.setProgramThumb(tmpCastObjects.getProgramThumbnail());
						programObject.setIntroduce(tmpCastObjects.getIntroduce());

						// For link entry, menuIndex becomes -1, the no-selection value that the
						// highlight check in onCreate skips.
						if(intentDataPid > 0) {
							menuIndex = -1;		//링크로 들어온 경우 선택된 메뉴 없음
						}

						LogUtil.d(3);

						LogUtil.d("titleTextView = " + titleTextView + ", subTitleTextView = " + subTitleTextView);

						titleTextView.setText(programObject.getProgramName());
						subTitleTextView.setText(programObject.getIntroduce());

						AQuery tmpAq = new AQuery(CastActivity.this);
						tmpAq.id(thumbImageView).image(programObject.getProgramThumb());

						// Same chain as the thumbnail branch in onCreate, now with a filled
						// programObject, whose id checkBookmark and netReplyCount read.
						checkBookmark();		//북마크 체크
						netReplyCount();		//리뷰 카운트 가져오기
						checkEpisode(programObject.getProgramId());  //에피소드 체크

						//캐스트목록 요청 & 레이아웃 셋팅
						castTabView.netReqList(intentCastListOrdering);

						//리뷰목록 요청 & 레이아웃 셋팅
						replyTabView.netReqList(1);
					}
					catch(Exception ex) {
						LogUtil.e(ex);
					}
				}
			});
		}
		catch(Exception ex){
			LogUtil.e(ex);
		}
	}

	/**
	 * 북마크가 이미 저장 되어 있는 건지 아닌지 확인 해서, 이미지를 바꿔 준다.
	 */
	private void checkBookmark() {
		// The button is reset to off first, then saved favorites are scanned. Its tag, "0" or "1",
		// is what onClickBookmark reads to choose between save and remove.
		LogUtil.d("bookmarkImageButton.getTag() = " + bookmarkImageButton.getTag());
		FavoritesArrayList favorites = FavoritesArrayListUtil.loadData(CastActivity.this);
		LogUtil.d("favorites.size() = " + favorites.size());
		bookmarkImageButton.setImageResource(R.drawable.btn_bookmark_off);
		bookmarkImageButton.setTag("0");
		for(ProgramObject obj : favorites)
		{
			// Ids are compared after trimming, and the first match is enough. Without a match, the
			// tag and image stay off, as set above.
			if(obj.getProgramId().trim().equals(programObject.getProgramId().trim())) {
				bookmarkImageButton.setImageResource(R.drawable.btn_bookmark_on);
				bookmarkImageButton.setTag("1");
				break;
			}
		}
	}

	/**
	 * 리뷰 갯수 요청 및 셋팅
	 */
	private void netReplyCount() {

		// Sends the program id, page 1 and an empty member index to the comment list API. Only
		// TOTAL_COUNT is read: 7 shows "리뷰(7)". A null response or a missing field is logged and
		// the label stays as it was.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("p_idx", getProgramObject().getProgramId());
		params.put("page", 1);
		params.put("member_idx", "");
		String url = getString(R.string.api_comment_list_json);

	   	aQuery.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>(){
    	   @Override
    	   public void callback(String url, JSONObject object, AjaxStatus status){
				try {
					LogUtil.d("object.getString(\"TOTAL_COUNT\") = "+ object.getString("TOTAL_COUNT"));
					replyCountTextView.setText("리뷰(" + object.getString("TOTAL_COUNT") + ")");
				}
				catch (Exception e) {
					LogUtil.e(e);
				}
	       	}
        });
	}

	/**
	 * 에피소드 체크
	 *
	 * @param pid
	 */
	private void checkEpisode(String pid) {

		// On is selected when the pid is in the locally saved episode list, and Off otherwise. The
		// selected button is the one whose click handler ignores taps.
		if (EpisodeArrayListUtil.isExistEpisodePid(this, pid)) {
			//ON
			btnAlarmOn.setSelected(true);
			btnAlarmOff.setSelected(false);
		} else { //OFF
			btnAlarmOn.setSelected(false);
			btnAlarmOff.setSelected(true);
		}
		btnAlarmOn.setTag(pid);
		btnAlarmOff.setTag(pid);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.d();
		// Clears the static reference so getInstance no longer returns a finished screen.
		instance = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtil.d();

		// castTabView is null only when onCreate failed before finding it, and the check keeps
		// onResume from throwing then.
		if(castTabView!=null) {
			castTabView.onResume();
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.d();
		// Hides any loading dialog left open by netReqEpisode so it does not outlive the visible
		// screen.
		LoadingDialog.hide();
	}


	@Override
    protected void onNewIntent(Intent intent) {
		// setIntent is not called, so getIntent() still returns the intent from onCreate. Only the
		// URI of the new intent is read here.
		super.onNewIntent(intent);
		LogUtil.d("onNewIntent()");

		try {
			castCountTextView.setSelected(true);
			replyCountTextView.setSelected(false);
			// The flipper child ids are 0 for cast and 1 for reviews. From reviews, showPrevious
			// returns to the cast tab.
			if(castActivityViewFlipper.getCurrentView().getId() == 1) {
				castActivityViewFlipper.showPrevious();
			}

			Uri uri = intent.getData();
			if(uri != null) {
				LogUtil.d("uri = " + uri.toString());
				LogUtil.d("uri.getHost() = " + uri.getHost());
				LogUtil.d("uri.getPath() = " + uri.getPath());
				LogUtil.d("uri.getQuery() = " + uri.getQuery());
				LogUtil.d("uri.getFragment() = " + uri.getFragment());

				//에피소드 푸쉬인 경우 알림 카운트 초기화
				try {

					if(uri.getHost().equalsIgnoreCase(getString(R.string.episode_host))) {
						StringUtils.setAppPreferences(this, "SharedPreferences_key_Episode_Notification_cnt", "0");
					}

					int pid = Integer.parseInt(uri.getQuery().split("=")[1]);
					LogUtil.d("pid = " + pid);

					if(pid > 0) {
						intentDataPid = pid;
						//메뉴의 백그라운드 색상 변경
						for(int i=0; i<menuButtons.length; i++)
						{
							menuButtons[i].setBackgroundResource(R.drawable.top_bg1_off);
						}
					}
				}
				catch(Exception ex) {
					LogUtil.e("getIntent().getData() e : " + ex);
				}
			}

			// No program extra is read here. A pid from this URI or an earlier one starts a fresh
			// ProgramObject and a new fetch, and with no pid nothing reloads.
			if(intentDataPid > 0) {
				programObject = new ProgramObject();
				netReqProgramInformation(String.valueOf(intentDataPid));
			}
		} catch(Exception ex) {
			LogUtil.e(ex);
		}
	}

	@Override
	public void onBackPressed() {

		// When opened from the play-list button, Back goes to MenuTabActivity's MyCast menu
		// instead of the previous screen. REORDER_TO_FRONT brings an existing MenuTabActivity
		// instance forward instead of starting a new one.
		if(isBroadCastPlayListButton) {
			Intent intent = new Intent(CastActivity.this, MenuTabActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("INTENT_EXTRA_KEY_MENU_MOVE", MenuTabActivity.MENU_MYCAST_INDEX);
			startActivity(intent);
			finish();
		}
		else
			super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		try {
			// Views are compared by identity with the stored fields. Any other view is checked
			// against the menu buttons, and a match opens MenuTabActivity at that menu index and
			// finishes this screen. A view that matches nothing is ignored.
			if(v.equals(bookmarkImageButton))
			{
				onClickBookmark();
			}
			else if(v.equals(katokImageButton))
			{
				onClickKatokImageButton();
			}
			else if(v.equals(castCountTextView))
			{
				onClickCastTabImageButton();
			}
			else if(v.equals(replyCountTextView))
			{
				onClickReplyTabImageButton();
			}
			else if(v.equals(infoImageButton))
			{
				onClickInfoImageButton();
			}
			else if(v.equals(btnAlarmOn))
			{
				// The tag is the program id set by checkEpisode. Before checkEpisode has run it is
				// null, and the handlers skip that through TextUtils.isEmpty.
				onClickBtnAlarmOn((String)v.getTag());
			}
			else if(v.equals(btnAlarmOff))
			{
				onClickBtnAlarmOff((String)v.getTag());
			}
			else {
				LogUtil.taskStack(this);
				for(int i=0; i<menuButtons.length; i++) {
					if(v.equals(menuButtons[i])) {
						Intent intent = new Intent(CastActivity.this, MenuTabActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.putExtra("INTENT_EXTRA_KEY_MENU_MOVE", i);
						startActivity(intent);
						finish();
						return;
					}
				}

			}
		}
		catch (Exception e) {
			LogUtil.e(e);
		}
	}

	private void onClickInfoImageButton() {
		try {
			// Only a non-empty introduction opens the dialog, and OK just dismisses it.
			if (programObject.getIntroduce() != null && programObject.getIntroduce().length() > 0) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setMessage(programObject.getIntroduce());
				alert.setPositiveButton(android.R.string.ok, null);
				alert.show();
			}
		}
		catch (Exception ex) {
			LogUtil.e(ex);
		}
	}


	/**
	 * 북마크 버튼 클릭 시 동작
	 */
	private void onClickBookmark() {
		LogUtil.d("bookmarkImageButton.getTag() = " + bookmarkImageButton.getTag());
		// Tag "0" saves the favorite and, if that succeeds, also registers episode alerts. Tag "1"
		// removes the favorite and leaves episode alerts as they are. A null tag, when
		// checkBookmark never ran, throws and is logged by onClick.
		String tag = (String)bookmarkImageButton.getTag();
		LogUtil.d("tag = " + tag);
		if(tag.equals("0"))
		{
			// If saveData reports failure, the button stays off and no episode request is sent.
			if(FavoritesArrayListUtil.saveData(this, programObject))
			{
				bookmarkImageButton.setImageResource(R.drawable.btn_bookmark_on);
				bookmarkImageButton.setTag("1");

				//에피소드 추가
				netReqEpisode(programObject.getProgramId(), "I");
			}
		}
		else{
			FavoritesArrayListUtil.removeData(CastActivity.this, programObject.getProgramId());
			bookmarkImageButton.setImageResource(R.drawable.btn_bookmark_off);
			bookmarkImageButton.setTag("0");
		}
	}


	/**
	 * 캐스트 탭 버튼 클릭 시 동작
	 */
	private void onClickCastTabImageButton() {
		LogUtil.d("onClickCastTabImageButton()");
		castCountTextView.setSelected(true);
		replyCountTextView.setSelected(false);

		// The flipper moves only when cast is not already shown, so repeated taps do not cycle
		// through its two children.
		if(castActivityViewFlipper.getCurrentView().getId() != 0) {
			castActivityViewFlipper.showPrevious();
		}
	}


	/**
	 * 리뷰 탭 버튼 클릭 시 동작
	 */
	private void onClickReplyTabImageButton() {
		LogUtil.d("onClickReplyTabImageButton()");
		castCountTextView.setSelected(false);
		replyCountTextView.setSelected(true);
		// Mirror of the cast tab handler. The flipper moves forward only when reviews are not
		// already shown.
		if(castActivityViewFlipper.getCurrentView().getId() != 1) {
			castActivityViewFlipper.showNext();
		}
	}

	/**
	 * 에피소드 ON
	 */
	private void onClickBtnAlarmOn(String pid) {
		try {
			// A tap on the On button while it is already selected sends nothing. The selection
			// itself flips later, in the response callback through checkEpisode, not here.
			if (!btnAlarmOn.isSelected()) {
        if(!TextUtils.isEmpty(pid)) {
          netReqEpisode(pid, "I");
        }
			}
		}
		catch (Exception ex) {
			LogUtil.e(ex);
		}
	}
	/**
	 * 에피소드 OFF
	 */
  private void onClickBtnAlarmOff(String pid) {
    try {
      // Same rule as onClickBtnAlarmOn, with flag "D" to remove the alert.
      if (!btnAlarmOff.isSelected()) {

        if(!TextUtils.isEmpty(pid)) {
          netReqEpisode(pid, "D");
        }
      }
    }
    catch (Exception ex) {
      LogUtil.e(ex);
    }
  }


	/**
	 * 에피소드 알림 등록(I)/해제(D) 요청
	 */
	private void netReqEpisode(final String pid, final String flag) {
		try {
			// Only an UNKNOWN network state counts as offline. Any other state, including a
			// disconnected one, goes on to the request.
			if (AndroidUtil.getNetworkState(this) != NetworkInfo.State.UNKNOWN) {
				// The dialog is hidden in the callback, or in the catch below if building the
				// request throws. onPause also hides it.
				LoadingDialog.show(this, true);

				String deviceId = AndroidUtil.getDeviceId(CastActivity.this);
				// The URL gets the pid, the device id and the flag, in that order.
				String url = String.format(getString(R.string.api_episode_json)
						, pid, deviceId, flag) ;
				LogUtil.d("url = " + url);

				aQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object, AjaxStatus status) {
						try {
							LogUtil.d("url = " + url + "\nobject = " + object);
							// Hidden before the null check so the dialog closes on failure as well
							// as on success.
							LoadingDialog.hide();

							// A failed request gives no object: the local episode list stays as it
							// is, as on the server.
							if (object == null) {
								Toast.makeText(CastActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
								return;
							}

							String toastMsg = "";
							// The local episode list is updated once a response arrives. The
							// response body is not inspected. "I" saves the pid, and any other
							// flag deletes it.
							if (flag.equalsIgnoreCase("I")) {


								EpisodeArrayListUtil.episodeSave(CastActivity.this, pid);
								checkEpisode(pid);
								toastMsg = "업데이트 시, 알림이 전송됩니다.";
							} else {
								EpisodeArrayListUtil.episodeDel(CastActivity.this, pid);
								checkEpisode(pid);
								toastMsg = "알림 전송이 취소되었습니다.";
							}
							Toast.makeText(CastActivity.this, toastMsg, Toast.LENGTH_LONG).show();
						}
						catch(Exception ex) {
							LogUtil.e(ex);
						}

					}
				});

			} else {

				Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();

			}
		}
		catch(Exception ex) {
			LogUtil.e(ex);
			LoadingDialog.hide();
			Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		}
	}



	/**
	 * Read by netReplyCount and, through instance, by other code. It is null when there is no
	 * program extra and no link pid, and an empty ProgramObject until a link fetch fills it.
	 */
	public ProgramObject getProgramObject() {
		return programObject;
	}

	/**
	 * 스크롤뷰 객체 가져오기
	 * @return
	 */
	public ScrollView getScrollView() {
		return scrollView;
	}

	/**
	 * VirtualKeybaord 가 사라질 때의 이벤트 발생 처리
	 */
	@Override
	public void onVirtualKeyboardEvent(boolean isShow) {
		// Only the hide event is handled: the review input loses focus when the keyboard goes
		// away, and the show event is ignored.
		if(!isShow) {
			replyTabView.clearEditTextWidgetFocus();
		}
	}


	/**
	 * 캐스트 갯수 셋팅 메소드
	 *
	 * @param count String 캐스트 갯수
	 */
	public void setCastTabCount(String count) {
		// Parsing to int normalizes the text: "012" shows "캐스트(12)". Null or non-numeric text
		// shows the bare label with no number. The text is set directly, so this must be called on
		// the UI thread.
		try
		{
			castCountTextView.setText("캐스트(" + Integer.parseInt(count) + ")");
		}
		catch(Exception ex) {
			LogUtil.e(ex);
			castCountTextView.setText("캐스트");
		}
	}


	/**
	 * 리뷰 갯수 셋팅 메소드
	 *
	 * @param count String 리뷰 갯수
	 */
	public void setReplyCount(final String count) {
		// Posted to the view's queue, so it can be called from any thread. An unparsable count
		// shows "리뷰(0)", where setCastTabCount would drop the number.
		replyCountTextView.post(new Runnable() {
			@Override
			public void run() {
				try
				{
					replyCountTextView.setText("리뷰(" + Integer.parseInt(count) + ")");
				}
				catch(Exception ex) {
					replyCountTextView.setText("리뷰(0)");
				}
			}
		});
	}

	/**
	 * 중단되었던 캐스트 리스트 따라가기를 다시 따라가도록 하는 메소드
	 */
	public void onResumeCastActivityCastTabView() {
		// Does nothing if setup failed before castTabView was found. Otherwise the cast tab view
		// continues its list from onResumeCastList.
		if(castTabView!=null) {
			castTabView.onResumeCastList();
		}
	}



}
