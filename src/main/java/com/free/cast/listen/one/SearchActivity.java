/*
 * Runs the search screen. Typing into the keyword box requests auto-complete suggestions from a
 * JSON endpoint and shows them in a list. Pressing enter, the search button or a suggestion or
 * best-keyword row starts a search in two tab views, one per result category, which a ViewFlipper
 * switches between. A best-keyword list is fetched once at creation and shown until a search runs.
 * The text watcher, the enter-key handler and the network callback share the flags
 * isAutoWordActive and isAutoWordSelected, so that late or self-triggered suggestion requests do
 * not reopen the list.
 */
package com.free.cast.listen.one;

import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.free.cast.listen.one.adapter.AutoKeywordListAdapter;
import com.free.cast.listen.one.adapter.BestKeywordListAdapter;
import com.free.cast.listen.one.view.SearchActivityCastTabView;
import com.free.cast.listen.one.view.SearchActivityProgramTabView;
import com.free.cast.listen.one.view.VirtualKeyboardLayout;
import com.mocoplex.adlib.AdlibActivity;
import com.mocoplex.adlib.AdlibAdViewContainer;
import com.elrotec.android.ui.LoadingDialog;
import com.elrotec.android.util.AndroidUtil;
import com.elrotec.android.util.LogUtil;
import com.calteto.android.freecast.R;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 검색 Activity
 *
 * @class SearchActivity
 */
public class SearchActivity extends AdlibActivity implements AdapterView.OnItemClickListener, View.OnClickListener, TextWatcher, View.OnKeyListener,
VirtualKeyboardLayout.VirtualKeyboardListener {

	/** AQuery */
	private AQuery aQuery;
	/** 메인 MenuTabActivity */
	private MenuTabActivity menuTabActivity;

	/** 검색어 입력 영역 */
	private ImageButton searchImageButton;
	/**
	 * Every setText on this box runs afterTextChanged synchronously, including the clears in
	 * onKey, onClick and onNewIntent, and that may start a suggestion request.
	 */
	private EditText keywordEditText;

	/** 자동 검색 완료어 */
	private RelativeLayout autoKeywordLayout;
	private ListView autoKeywordListView;
	private AutoKeywordListAdapter adapter;
	/**
	 * Rows of the suggestion list; onItemClick reads it by position, so it must match what the
	 * adapter is showing.
	 */
	private ArrayList<String> autoKeywordArrayList;

	private ImageButton autoKeywordCloseImageButton;

	/** 자동 완성키 활성 여부 */
	private boolean isAutoWordActive;
	/**
	 * Holds the two tab views; onCreate sets their ids to 0 and 1, and the code compares
	 * getCurrentView().getId() with those ids to choose between showPrevious and showNext.
	 */
	private ViewFlipper viewFlipper;

	private SearchActivityProgramTabView programTabView;
	private SearchActivityCastTabView castTabView;

	/** 베스트검색 키워드 리스트 */
	private ListView bestKeywordListView;
	private LinearLayout bestKeywordLayout;
	/**
	 * Filled only by the best-keyword callback and stays null until that request succeeds.
	 */
	private ArrayList<String> bestKeywordArrayList;

	private TextView programSearchCountTextView;
	private TextView castSearchCountTextView;

	/** 자동완성 키보드 입력/터치 동작 */
	private boolean isAutoWordSelected;

	/** 검색 키 입력 */
	private boolean isSearchKeyPress;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.d("savedInstanceState = " + savedInstanceState);
		// All setup runs in one try. A failure, for example the cast to MenuTabActivity when this
		// activity is not hosted by that parent, is only logged, and the views after that point
		// stay unbound.
		try {
			VirtualKeyboardLayout searchLayout = new VirtualKeyboardLayout(this, R.layout.activity_search);
			setContentView(searchLayout);
			aQuery = new AQuery(this);
			menuTabActivity = (MenuTabActivity) getParent();
			// 검색어 입력 영역
			keywordEditText = (EditText) findViewById(R.id.search_keywork_edittext);
			searchImageButton = (ImageButton) findViewById(R.id.search_imagebutton);
			// 자동완성 리스트
			autoKeywordLayout = (RelativeLayout) findViewById(R.id.search_activity_auto_keyword_layout);
			autoKeywordListView = (ListView) findViewById(R.id.search_activity_auto_keyword_listview);
			autoKeywordCloseImageButton = (ImageButton) findViewById(R.id.search_activity_auto_keyword_close_imagebutton);
			// 방송별/캐스트별/베스트 검색 영역
			viewFlipper = (ViewFlipper) findViewById(R.id.search_activity_tab_viewflipper);
			programTabView = (SearchActivityProgramTabView) findViewById(R.id.search_activity_program_tab_view);
			castTabView = (SearchActivityCastTabView) findViewById(R.id.search_activity_cast_tab_view);
			programSearchCountTextView = (TextView) findViewById(R.id.search_activity_program_tab_count_textview);
			castSearchCountTextView = (TextView) findViewById(R.id.search_activity_cast_tab_count_textview);
			bestKeywordLayout = (LinearLayout) findViewById(R.id.search_activity_best_keyword_layout);
			bestKeywordListView = (ListView) findViewById(R.id.search_activity_best_keyword_listview);
			// listener 연결
			keywordEditText.addTextChangedListener(this);
			keywordEditText.setOnKeyListener(this);
			keywordEditText.setOnClickListener(this);
			searchImageButton.setOnClickListener(this);
			// 탭 view id: 0 = 방송별, 1 = 캐스트별
			programTabView.setId(0);
			castTabView.setId(1);
			autoKeywordListView.setOnItemClickListener(this);
			autoKeywordCloseImageButton.setOnClickListener(this);
			programSearchCountTextView.setOnClickListener(this);
			castSearchCountTextView.setOnClickListener(this);
			bestKeywordListView.setOnItemClickListener(this);
			// default 초기화
			initAutoKeywordLayout();
			// 처음 탭정보 초기화
			programSearchCountTextView.setSelected(false);
			castSearchCountTextView.setSelected(false);
			// 베스트검색 키워드 레이아웃 초기화
			bestKeywordLayout.setVisibility(View.VISIBLE);
			// 베스트검색 키워드 가져오기
			netReqBestkeyword();
			setAdlibKey(getString(R.string.adlib_key)); // 애드립 key
			AdlibAdViewContainer adView = (AdlibAdViewContainer) findViewById(R.id.adlibr_view);
			bindAdsContainer(adView);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.d();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.d();
		// Hides any loading dialog still showing when the screen comes back to the foreground.
		LoadingDialog.hide();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.d();
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(keywordEditText.getWindowToken(), 0); // 소프트 키
			// 숨김
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		LogUtil.intent(intent);
		super.onNewIntent(intent);
		// The best-keyword layout below is shown for every new intent, whether or not it carries
		// extras.
		if (intent != null) {
			// An intent without extras resets the screen: empty keyword, cleared tabs, first tab
			// shown and plain labels without counts. Clearing the text also runs afterTextChanged,
			// and its request for empty text only hides the suggestions.
			if (intent.getExtras() == null) {
				keywordEditText.setText("");
				programTabView.clear();
				castTabView.clear();
				// 방송별 화면 보여주기
				if (viewFlipper.getCurrentView().getId() != 0) {
					viewFlipper.showPrevious();
				}
				programSearchCountTextView.setVisibility(View.VISIBLE);
				programSearchCountTextView.setSelected(false);
				programSearchCountTextView.setText("방송별");
				castSearchCountTextView.setVisibility(View.VISIBLE);
				castSearchCountTextView.setSelected(false);
				castSearchCountTextView.setText("캐스트별");
				isSearchKeyPress = false;
			}
		}
		// 베스트검색 키워드 레이아웃 초기화
		bestKeywordLayout.setVisibility(View.VISIBLE);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		LogUtil.e("requestCode = " + requestCode + ", resultCode = " + resultCode + ", intent = " + intent);
		LogUtil.intent(intent);
	}

	@Override
	public void onBackPressed() {
		// On the first tab, back does not close the activity; it marks the first label selected
		// and switches the parent tab host to its HOT100 tab. On the second tab it flips back to
		// the first.
		if (viewFlipper.getCurrentView().getId() == 0) {
			programSearchCountTextView.setSelected(true);
			castSearchCountTextView.setSelected(false);
			menuTabActivity.getTabHost().setCurrentTab(MenuTabActivity.MENU_HOT100_INDEX);
		} else {
			viewFlipper.showPrevious();
		}
	}

	@Override
	public void onClick(View v) {
		LogUtil.d("v = " + v);
		// The search button reuses the enter-key path by passing a synthetic ACTION_DOWN enter
		// event to onKey.
		if (v.equals(searchImageButton)) {
			this.onKey(keywordEditText, KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		} else if (v.equals(keywordEditText)) {
			// Tapping the box clears it, and through afterTextChanged that also hides the
			// suggestions.
			keywordEditText.setText("");
		} else if (v.equals(programSearchCountTextView)) {
			programSearchCountTextView.setSelected(true);
			castSearchCountTextView.setSelected(false);
			// ViewFlipper wraps around, so the id check stops an extra showPrevious on the first
			// tab from jumping to the second.
			if (viewFlipper.getCurrentView().getId() != 0) {
				viewFlipper.showPrevious();
			}
		} else if (v.equals(castSearchCountTextView)) {
			programSearchCountTextView.setSelected(false);
			castSearchCountTextView.setSelected(true);
			if (viewFlipper.getCurrentView().getId() != 1) {
				viewFlipper.showNext();
			}
		} else if (v.equals(autoKeywordCloseImageButton)) {
			initAutoKeywordLayout();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.text.TextWatcher#afterTextChanged(android.text.Editable)
	 */
	@Override
	public void afterTextChanged(Editable s) {
		LogUtil.d("Editable = " + s);
		// A tap on a suggestion row sets isAutoWordSelected before its setText, so that one change
		// is skipped and the flag is reset. Every other change marks suggestions active and
		// requests them.
		if (!isAutoWordSelected) {
			isAutoWordActive = true;
			netReqList();
		} else {
			isAutoWordSelected = false;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		LogUtil.d("CharSequence = " + s + ", start = " + start + ", count = " + count + ", after = " + after);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		LogUtil.d("CharSequence = " + s + ", start = " + start + ", before = " + before + ", count = " + count);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnKeyListener#onKey(android.view.View, int,
	 * android.view.KeyEvent)
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean isResult = false;
		LogUtil.d("View = " + v + ", keyCode = " + keyCode + ", event = " + event);
		if (v.equals(keywordEditText)) {
			// 엔터키 처리
			if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
				isResult = true;
				String keyword = keywordEditText.getText().toString().trim();
				keywordEditText.clearFocus();
				LogUtil.d("keyword = " + keyword + ", keyword.length() = " + keyword.length());
				// The trimmed length picks the case. "ab" or longer searches. " a " trims to one
				// character and is rejected with a toast. Blank input gets the other toast. Both
				// rejections clear the box.
				if (keyword.length() > 1) {
					// default 초기화
					initAutoKeywordLayout();
					// 방송별 화면 보여주기
					if (viewFlipper.getCurrentView().getId() != 0) {
						viewFlipper.showPrevious();
					}
					programSearchCountTextView.setSelected(true);
					castSearchCountTextView.setSelected(false);
					// Both tab views are cleared and then each is asked for page 1 of the same
					// keyword.
					programTabView.clear();
					castTabView.clear();
					programTabView.netReqList(keyword, 1);
					castTabView.netReqList(keyword, 1);
					// Clearing isAutoWordActive makes netResList ignore any suggestion response
					// that arrives after the search started.
					isAutoWordActive = false;
					autoKeywordLayout.setVisibility(View.GONE);
					bestKeywordLayout.setVisibility(View.GONE);
					isSearchKeyPress = true;
				} else if (keyword.length() == 1) {
					keywordEditText.setText("");
					Toast.makeText(this, "한 글자로는 검색이 불가합니다.\n두 글자 이상 입력해주세요.", Toast.LENGTH_SHORT).show();
				} else {
					keywordEditText.setText("");
					Toast.makeText(this, "검색어를 올바르게 입력하세요.", Toast.LENGTH_SHORT).show();
				}
			}
		}
		return isResult;
	}

	@Override
	public void onVirtualKeyboardEvent(boolean isShow) {
		LogUtil.e("isShow = " + isShow);
	}

	/**
	 * 입력된 검색어로 자동완성 검색어 목록을 요청한다.
	 */
	public void netReqList() {
		try {
			// Requests are skipped when the network state is UNKNOWN. The raw, untrimmed text is
			// URL-encoded as UTF-8 and substituted into the endpoint format string.
			if (AndroidUtil.getNetworkState(this) != NetworkInfo.State.UNKNOWN) {
				if (keywordEditText.getText().toString().trim().length() > 0) {

					String url = String.format(getString(R.string.api_search_auto_keyword_json), URLEncoder.encode(keywordEditText.getText().toString(), "UTF-8"));
					LogUtil.d("search url = "+ url);

					// AQuery calls back the public method named netResList on this activity with
					// the url, the JSON and the status, so renaming it or changing its parameters
					// breaks the callback.
					aQuery.ajax(url, JSONObject.class, this, "netResList");
				} else {
					// Blank text hides and empties the suggestion list instead of sending a
					// request.
					initAutoKeywordLayout();
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * 네트워크 검색 완료 callback 메소드
	 *
	 * @param url
	 * @param json
	 * @param status
	 */
	public void netResList(String url, JSONObject json, AjaxStatus status) {

		try {
			LogUtil.d("url = " + url + "\njson = " + json);
			LogUtil.d(status);

			// 결과 값이 정상일때;
			if (status.getCode() == 200 && isAutoWordActive) {
				// Each element of AUTOCOMP_DATA must be an object with an AUTO_WORD string; a
				// missing key throws, and the whole response is dropped.
				JSONArray jsonArray = json.getJSONArray("AUTOCOMP_DATA");
				ArrayList<String> arrayList = new ArrayList<String>();
				for (int i = 0; i < jsonArray.length(); i++)
				{
					arrayList.add(jsonArray.getJSONObject(i).getString("AUTO_WORD"));
				}

				LogUtil.d("arrayList.size() = " + arrayList.size());
				if(arrayList.size() > 0) {
					// 기존 자원 처리
					if (adapter != null) {
						adapter.clear();
						adapter = null;
					}
					if (autoKeywordArrayList != null) {
						autoKeywordArrayList.clear();
						autoKeywordArrayList = null;
					}

					// 새로운 자원 처리
					autoKeywordArrayList = new ArrayList<String>();
					autoKeywordArrayList.addAll(arrayList);

					LogUtil.d("autoKeywordArrayList.size() = " + autoKeywordArrayList.size());
					autoKeywordLayout.setVisibility(View.VISIBLE);
					adapter = new AutoKeywordListAdapter(this, autoKeywordArrayList);

					autoKeywordListView.setAdapter(adapter);
					adapter.notifyDataSetChanged();

					if(!isAutoWordActive) {
						autoKeywordLayout.setVisibility(View.GONE);
					}
				}
				else {
					// No suggestions for this text: earlier ones are taken away.
					initAutoKeywordLayout();
				}
			} else { // 실패 처리
				throw new IOException("status.code = " + status.getCode());
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}

	}

	/*
	 * 클릭시 이벤트 처리부분
	 *
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.
	 * widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		LogUtil.d("adapterView = " + adapterView + ", view = " + view + ", position = " + position + ", id = " + id);
		if(adapterView.equals(autoKeywordListView)) {
			isAutoWordSelected = true;
			autoKeywordLayout.setVisibility(View.GONE);
			bestKeywordLayout.setVisibility(View.GONE);
			// The text comes from the tapped row's position, so autoKeywordArrayList must still
			// hold the rows on screen.
			keywordEditText.setText(autoKeywordArrayList.get(position));
			this.onKey(keywordEditText, KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		} else if(adapterView.equals(bestKeywordListView)) {
			// Unlike a suggestion tap, this does not set isAutoWordSelected, so the setText below
			// starts a suggestion request. When the keyword has two or more characters, onKey then
			// clears isAutoWordActive and netResList discards that response.
			autoKeywordLayout.setVisibility(View.GONE);
			bestKeywordLayout.setVisibility(View.GONE);
			keywordEditText.setText(bestKeywordArrayList.get(position));
			this.onKey(keywordEditText, KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		}
	}

	/**
	 * Hides both the suggestion and best-keyword layouts and empties the current suggestion list
	 * and adapter. Callers that want the best-keyword list visible must show it again afterwards,
	 * as onCreate does.
	 */
	private void initAutoKeywordLayout() {
		autoKeywordLayout.setVisibility(View.GONE);
		bestKeywordLayout.setVisibility(View.GONE);
		if (autoKeywordArrayList != null) {
			autoKeywordArrayList.clear();
		}
		if (adapter != null) {
			adapter.clear();
			adapter = null;
		}
	}

	/**
	 * 방송별 탭에 검색 결과 건수를 표시한다.
	 */
	public void setProgramSearchCount(String searchCount) {
		programSearchCountTextView.setVisibility(View.VISIBLE);
		// For a count of 12 the label reads 방송별(12); onNewIntent restores the plain label.
		programSearchCountTextView.setText("방송별(" + searchCount + ")");
	}

	/**
	 * Same as the program label, on the cast tab: a count of 12 gives 캐스트별(12).
	 */
	public void setCastSearchCount(String searchCount) {
		castSearchCountTextView.setVisibility(View.VISIBLE);
		castSearchCountTextView.setText("캐스트별(" + searchCount + ")");
	}

	/**
	 * 베스트 검색어 순위를 가져온다.
	 */
	private void netReqBestkeyword() {
		try {
			if (AndroidUtil.getNetworkState(this) != NetworkInfo.State.UNKNOWN) {
				String url = "http://app.example/cast365/api/v2/best_schword.asp";
				// The callback runs later. Any error while reading the response, such as a missing
				// response or a non-string element, is caught as Throwable and logged, and the
				// best-keyword list stays as it was.
				aQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						LogUtil.d("url = " + url + "\njson = " + json);
						LogUtil.d(status);
						try {
							if (!json.isNull("BESTKEYWORD")) {
								JSONArray bestKeywordJSONArray = json.getJSONArray("BESTKEYWORD");
								bestKeywordArrayList = new ArrayList<String>();
								for (int i = 0; i < bestKeywordJSONArray.length(); i++) {
									// Each element is cast to String, so the array must hold plain
									// strings.
									bestKeywordArrayList.add((String)bestKeywordJSONArray.get(i));
								}
								bestKeywordListView.setAdapter(new BestKeywordListAdapter(SearchActivity.this, bestKeywordArrayList));
							}
						} catch (Throwable e) {
							LogUtil.e(e);
						}
					}
				});
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

}
