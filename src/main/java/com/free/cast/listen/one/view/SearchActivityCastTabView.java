/*
 * Shows cast search results for a keyword in a paged list inside the search screen, and opens the
 * cast the user taps. netReqList builds the search URL and starts an AQuery ajax request, which
 * AQuery answers by calling netResList on this view by name. A first page replaces the adapter and
 * castObjects, and each later page is appended to castObjects' list. onScroll asks for the next
 * page when the last row comes into view, reusing the stored keyword. onItemClick sends audio
 * casts to BroadCastActivity, offering to resume from a saved seek time, and sends other content
 * to an external video viewer.
 */
package com.free.cast.listen.one.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.free.cast.listen.one.AppApplication;
import com.free.cast.listen.one.BroadCastActivity;
import com.free.cast.listen.one.SearchActivity;
import com.free.cast.listen.one.adapter.CastListAdapter;
import com.free.cast.listen.one.net.log.NetClickLog;
import com.free.cast.listen.one.object.CastObject;
import com.free.cast.listen.one.object.CastObjects;
import com.free.cast.listen.one.object.LastViewCastArrayList;
import com.free.cast.listen.one.object.util.LastViewCastArrayListUtil;
import com.google.gson.Gson;
import com.elrotec.android.ui.LoadingDialog;
import com.elrotec.android.util.AndroidUtil;
import com.elrotec.android.util.LogUtil;
import com.calteto.android.freecast.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

public class SearchActivityCastTabView extends LinearLayout implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, View.OnClickListener {
	
	/**
	 * The host context cast to SearchActivity; if the cast fails, init logs the exception and
	 * skips the rest of its setup.
	 */
	private SearchActivity		activity;
	private AQuery	aQuery;
	private ListView castTabListView;
	private CastListAdapter listAdapter;
	/**
	 * The first page's response object, with the items of later pages appended to its list; null
	 * before the first successful reply or after clear(), which makes onScroll do nothing.
	 */
	private CastObjects castObjects;
	private boolean isListScrollReq;
	/**
	 * Last keyword passed to netReqList, reused by onScroll so later pages match the current
	 * search.
	 */
	private String keyword;

	private TextView resultTextView;
	/**
	 * Reloaded from storage after every successful reply and handed to the adapter.
	 */
	private LastViewCastArrayList lastViewCastArrayList = null; 
	
	public SearchActivityCastTabView(Context context) {
		super(context);
		init(context);
	}

	public SearchActivityCastTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		try {
			this.activity = (SearchActivity) context;
			
			LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflates into this view itself, so the list and the result text become its children
			// and are found through root.
			View root= layoutInflater.inflate(R.layout.view_search_activity_cast_tab, this);
			this.aQuery = new AQuery(this);
			
			castTabListView = (ListView) root.findViewById(R.id.view_search_activity_cast_tab_listview);
			
			
			resultTextView = (TextView) root.findViewById(R.id.view_search_activity_cast_tab_result_textview);
			
			castTabListView.setOnItemClickListener(this);
			castTabListView.setOnScrollListener(this);
			
			// The result text stays hidden until a first page comes back with no items.
			resultTextView.setVisibility(View.GONE);
			
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		try {
			if(castObjects != null) {
				// Example: with 20 rows and 6 visible, lastScroll is 14, so the condition holds
				// once row 14 is the first one shown, i.e. the last row is on screen; the
				// totalItemCount check stops an empty list (0 >= 0) from triggering it.
				int lastScroll = totalItemCount - visibleItemCount;
				if(firstVisibleItem >= lastScroll && totalItemCount != 0) {
					// Only one page request runs at a time. The flag is cleared in the finally
					// block of netResList, or by netReqList when no request goes out.
					if(!isListScrollReq) {
						LogUtil.d("castObjects.getCurrentPage() = " + castObjects.getCurrentPage() + ", castObjects.getTotalCount() = " + castObjects.getTotalCount());
						// Pages arrive as strings; a value that does not parse throws, the catch
						// below logs it, and no page is requested. Example: current "2" of total
						// "5" requests page 3; "5" of "5" requests nothing.
						int currentPageInt = Integer.parseInt(castObjects.getCurrentPage());
						int totalPageInt = Integer.parseInt(castObjects.getTotalPage());
						if(currentPageInt < totalPageInt) {
							LogUtil.d("Loading next items");
							isListScrollReq = true;
							netReqList(keyword, currentPageInt + 1);
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// do nothing
	}

	@Override
	public void onItemClick(final AdapterView<?> adapterView, View view, int position, long id) {
		LogUtil.d("adapterView = " + adapterView + ", view = " + view + ", position = " + position + ", id = " + id);
		
		// Filled from the stored recently viewed list when the tapped cast is found there.
		boolean isContinue = false;
		int seekToTime = 0;
		CastObject castObject = null;
		try {
			// The catch block hides this dialog if any step below throws.
			LoadingDialog.show(activity, true);
			final CastObject selectObject = listAdapter.getItem(position);
			castObject = selectObject;
			
			LogUtil.d("content url = " + selectObject.getMp3Url());
			
			// equalsIgnoreCase makes "A" and "a" both go to in-app playback; any other type goes
			// to the external viewer branch, and a null type throws into the catch.
			if(selectObject.getContentType().equalsIgnoreCase("A")) {
				// True when no player exists, nothing is loaded, or the loaded cast has a
				// different id; each getter in the chain is checked for null before the next one
				// is called.
				if(!(AppApplication.getMediaPlayerService().getMediaPlayer() != null && AppApplication.getMediaPlayerService().getBroadCastObject() != null && AppApplication.getMediaPlayerService().getBroadCastObject().getCurrentCast() != null && AppApplication.getMediaPlayerService().getBroadCastObject().getCurrentCast().getCastId().equals(selectObject.getCastId()))) {
					LogUtil.d("재생 중인 캐스트와 일치 하는게 없다...");
					
					try {
						// The old cast's player is released before the new one opens; a Throwable
						// here is only logged, so navigation still happens.
						if(AppApplication.getMediaPlayerService().getMediaPlayer() != null) {
							AppApplication.getMediaPlayerService().releaseMediaPlayer();
						}
					} catch (Throwable t) {
						LogUtil.e(t);
					}
					
					LastViewCastArrayList list = LastViewCastArrayListUtil.loadData(activity);
					for(CastObject saveObject : list) {
						LogUtil.d("saveObject.getSeekToTime() = " + saveObject.getSeekToTime() + ", title = " + saveObject.getTitle());
					}
					// Matching is by cast id and the first match wins; its seek time is copied
					// into selectObject so it travels in the intent extra.
					for(CastObject saveObject : list) {
						if(saveObject.getCastId().equals(selectObject.getCastId())) {
							isContinue = true;
							seekToTime = saveObject.getSeekToTime();
							selectObject.setSeekToTime(seekToTime);
							break;
						}
					}
					
					LogUtil.d("isContinue = " + isContinue + ", seekToTime = " + seekToTime);
					// A saved entry with a seek time of 0 skips the prompt and opens the cast
					// directly through the else branch.
					if(isContinue && seekToTime > 0) {
						// 중단된 위치에서부터 재생할건지 물어본다.
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);

						builder.setMessage("계속 이어듣기를 하시겠습니까?");

						builder.setPositiveButton("예",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(activity, BroadCastActivity.class);
								intent.putExtra("INTENT_EXTRA_KEY_CAST_OBJECT", selectObject);
								activity.startActivity(intent);
							}});

						builder.setNegativeButton("아니오",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Choosing the negative button resets the seek time so the cast
								// plays from the start.
								selectObject.setSeekToTime(0);
								Intent intent = new Intent(activity, BroadCastActivity.class);
								intent.putExtra("INTENT_EXTRA_KEY_CAST_OBJECT", selectObject);
								activity.startActivity(intent);
							}});	
						AlertDialog alertDialog = builder.create();
						// Not cancelable, so the user must pick one of the two buttons, and both
						// open BroadCastActivity.
						alertDialog.setCancelable(false);
						alertDialog.show();
					} else {
						Intent intent = new Intent(activity, BroadCastActivity.class);
						intent.putExtra("INTENT_EXTRA_KEY_CAST_OBJECT", selectObject);
						activity.startActivity(intent);
					}
				} else {
					LogUtil.d("현재 재생 중인 캐스트와 같다..: " + selectObject.getCastId());
					// The tapped cast is already loaded: the existing BroadCastActivity is brought
					// to the front with only the continue flag and no cast object, then the player
					// is started if it is paused.
					Intent intent = new Intent(activity, BroadCastActivity.class);
					intent.putExtra("INTENT_EXTRA_KEY_CONTINUE", true);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					activity.startActivity(intent);
					
					try {
						if(!AppApplication.getMediaPlayerService().getMediaPlayer().isPlaying()) {
							AppApplication.getMediaPlayerService().getMediaPlayer().start();
						}
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			} else {
				LastViewCastArrayListUtil.saveData(activity, selectObject);
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(selectObject.getMp3Url()), "video/*");
				activity.startActivity(intent);
				if(AppApplication.getMediaPlayerService().getMediaPlayer() != null) {
					AppApplication.getMediaPlayerService().getMediaPlayer().pause();
				}
			}
			
			// Logs the click once either branch has finished; an exception thrown earlier skips
			// it.
			NetClickLog.netCastClickLog(castObject.getCastId());
		} catch (Exception e) {
			LogUtil.e(e);
			LoadingDialog.hide();
		}
	}

	/**
	 * Sends the search request for one page. The loading dialog and the failure toasts appear only
	 * for pages above 1, so a first-page search shows neither. Every path that sends no request
	 * clears isListScrollReq.
	 */
	public void netReqList(String keyword, final int reqPage) {
		try {
			this.keyword = keyword;
			NetworkInfo.State state = AndroidUtil.getNetworkState(activity);
			if(state != NetworkInfo.State.UNKNOWN) {
				if(reqPage > 1) {
					LoadingDialog.show(activity, true);
				}
				resultTextView.setVisibility(View.GONE);
				// The keyword is URL-encoded as UTF-8 so spaces and non-ASCII text survive; the
				// format takes the keyword, the type string "detail" and the page number.
				String url = String.format(activity.getString(R.string.api_search_list_json), URLEncoder.encode(keyword,"UTF-8"), "detail", reqPage);
				LogUtil.d("search castlist url = " + url);
				
				AQuery aQuery = new AQuery(this);
				// AQuery calls back by method name, so netResList must stay public with this exact
				// (String, JSONObject, AjaxStatus) signature.
				aQuery.ajax(url, JSONObject.class, this, "netResList");
			} else {
				isListScrollReq = false;
				if(reqPage > 1) {
					Toast.makeText(activity, activity.getString(R.string.network_unknown), Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
			isListScrollReq = false;
			if(reqPage > 1) {
				Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
			}
		}
	}

	public void netResList(String url, JSONObject json, AjaxStatus status) {
		try {
			LogUtil.d("url = " + url + "\njson = " + json);
			LogUtil.d(status);
			
			// Any non-200 status is turned into an exception so it shares the catch path and its
			// toast; the finally block always clears the paging flag and hides the dialog.
			if (status.getCode() == HttpURLConnection.HTTP_OK) {
				CastObjects tmpCastObjects = new Gson().fromJson(json.toString(), CastObjects.class);
				LogUtil.d("tmpCastObjects = " + tmpCastObjects);
				
				// Falls back to 1 when the page string does not parse, so such a reply replaces
				// the list instead of being appended.
				int currentPage = 1;
				try {
					currentPage = Integer.parseInt(tmpCastObjects.getCurrentPage());
				} catch (Exception e) {
					LogUtil.e(e);
				}
				if(currentPage == 1) {
					if(listAdapter != null) {
						listAdapter.clear();
						listAdapter = null;
					}
					
					if(castObjects != null) {
						castObjects = null;
					}
					castObjects = tmpCastObjects;
					listAdapter = new CastListAdapter(activity, castObjects.getArrayList(), R.layout.row_search_cast_list);
					castTabListView.setAdapter(listAdapter);
					
					// An empty first page shows the result text in place of the list.
					if(castObjects.getArrayList().size() == 0) {
						resultTextView.setVisibility(View.VISIBLE);
					} else {
						resultTextView.setVisibility(View.GONE);
					}
				} else {
					// A later page only updates the current page and appends its items; total page
					// and count stay as the first page set them.
					castObjects.setCurrentPage(tmpCastObjects.getCurrentPage());
					castObjects.getArrayList().addAll(tmpCastObjects.getArrayList());
				}
				
				lastViewCastArrayList = LastViewCastArrayListUtil.loadData(activity);
				listAdapter.setLastViewCastArrayList(lastViewCastArrayList);
				listAdapter.notifyDataSetChanged();
				
				// A null total count is passed on as "0".
				activity.setCastSearchCount(tmpCastObjects.getTotalCount() == null ? "0" : tmpCastObjects.getTotalCount());
			} else {
				throw new IOException("status.code = " + status.getCode());
			}
		} catch (Exception e) {
			LogUtil.e(e);
			Toast.makeText(activity, R.string.network_error, Toast.LENGTH_LONG).show();
		} finally {
			isListScrollReq = false;
			LoadingDialog.hide();
		}
	}
	
	/**
	 * Drops the adapter and the collected items; with castObjects null, onScroll stops paging
	 * until the next first-page reply.
	 */
	public void clear() {
		if(listAdapter != null) {
			listAdapter.clear();
			listAdapter = null;
		}
		if(castObjects != null) {
			castObjects.getArrayList().clear();
			castObjects = null;
		}
		resultTextView.setVisibility(View.GONE);
	}
	
	public CastObjects getCastObjects() {
		return castObjects;
	}

	public TextView getResultTextView() {
		return resultTextView;
	}
}
