/*
 * Shows program search results for a keyword in a paged list and opens the tapped program in
 * CastActivity. netReqList sends an AQuery request that comes back through netResList, which
 * replaces the list on page 1 and appends on later pages, while onScroll asks for the next page
 * using the stored keyword. Unlike the cast tab, this tab shows the loading dialog and the network
 * toasts for every page, and it marks favorites on the whole list after each reply. A reply with
 * no items resets the tab only when it is page 1.
 */
package com.free.cast.listen.one.view;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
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
import com.free.cast.listen.one.CastActivity;
import com.free.cast.listen.one.SearchActivity;
import com.free.cast.listen.one.adapter.ProgramListAdapter;
import com.free.cast.listen.one.net.log.NetClickLog;
import com.free.cast.listen.one.object.ProgramObject;
import com.free.cast.listen.one.object.ProgramObjects;
import com.free.cast.listen.one.object.util.FavoritesArrayListUtil;
import com.google.gson.Gson;
import com.elrotec.android.ui.LoadingDialog;
import com.elrotec.android.util.AndroidUtil;
import com.elrotec.android.util.LogUtil;
import com.calteto.android.freecast.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

public class SearchActivityProgramTabView extends LinearLayout implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, View.OnClickListener {
	
	private SearchActivity		activity;
	private AQuery	aQuery;
	private ListView listView;
	private ProgramListAdapter listAdapter;
	/**
	 * The first page's response object with later items appended; null before results, after an
	 * empty first page, or after clear(), which stops onScroll paging.
	 */
	private ProgramObjects programObjects;	
	/**
	 * Set when onScroll starts a page request and cleared when the reply is handled or when no
	 * request goes out, so scrolling cannot fire a second request for the same page.
	 */
	private boolean isListScrollReq;
	private String keyword;
	
	private TextView resultTextView;
	
	public SearchActivityProgramTabView(Context context) {
		super(context);
		init(context);
	}

	public SearchActivityProgramTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		try {
			this.activity = (SearchActivity) context;
			
			LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View root= layoutInflater.inflate(R.layout.view_search_activity_program_tab, this);
			this.aQuery = new AQuery(this);
			
			listView = (ListView) root.findViewById(R.id.view_search_activity_cast_tab_listview);
			resultTextView = (TextView) root.findViewById(R.id.view_search_activity_cast_tab_result_textview);
			
			listView.setOnItemClickListener(this);
			listView.setOnScrollListener(this);
			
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
			if(programObjects != null) {
				int lastScroll = totalItemCount - visibleItemCount;
				// Fires once the last row is visible; example: 30 rows with 8 visible fires at
				// first visible row 22, and an empty list never fires.
				if(firstVisibleItem >= lastScroll && totalItemCount != 0) {
					if(!isListScrollReq) {
						LogUtil.d("programObjects.getCurrentPage() = " + programObjects.getCurrentPage() + ", programObjects.getTotalCount() = " + programObjects.getTotalCount());
						// A page string that does not parse throws into the catch below, so no
						// request is made.
						int currentPageInt = Integer.parseInt(programObjects.getCurrentPage());
						int totalPageInt = Integer.parseInt(programObjects.getTotalPage());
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
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		LogUtil.d("adapterView = " + adapterView + ", view = " + view + ", position = " + position + ", id = " + id);
		try {
			ProgramObject selectObject = listAdapter.getItem(position);
			LogUtil.d("selected title = " + selectObject.getProgramName());
			LogUtil.d("selected id = " + selectObject.getProgramId());
			LogUtil.d("selected thumb url = " + selectObject.getProgramThumb());
			Intent intent = new Intent(activity, CastActivity.class);
			intent.putExtra("INTENT_EXTRA_KEY_PROGRAM_OBJECT", selectObject);
			intent.putExtra("INTENT_EXTRA_KEY_SELECTED_MENU_INDEX", 2);
			// Started for a result, so the result goes to SearchActivity under
			// CastActivity.ACTIVITY_REQUEST_CODE rather than to this view.
			activity.startActivityForResult(intent, CastActivity.ACTIVITY_REQUEST_CODE);
			
			// Logged only after the activity start call returns; an exception from the lines above
			// skips it.
			NetClickLog.netProgramClickLog(selectObject.getProgramId());
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	public void netReqList(String keyword, final int reqPage) {
		try {
			this.keyword = keyword;
			NetworkInfo.State state = AndroidUtil.getNetworkState(activity);
			if(state != NetworkInfo.State.UNKNOWN) {
				LoadingDialog.show(activity, true);
				resultTextView.setVisibility(View.GONE);
				// Uses the same URL format as the cast tab with "Cast" as the type argument.
				String url = String.format(activity.getString(R.string.api_search_list_json), URLEncoder.encode(keyword,"UTF-8"), "Cast", reqPage);
				LogUtil.d("search program url = " + url);
				// AQuery calls netResList by name, so its public signature must stay as it is.
				aQuery.ajax(url, JSONObject.class, this, "netResList");
			} else {
				isListScrollReq = false;
				Toast.makeText(activity, activity.getString(R.string.network_unknown), Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			LogUtil.e(e);
			isListScrollReq = false;
			Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
		}
	}

	public void netResList(String url, JSONObject json, AjaxStatus status) {
		try {
			LogUtil.d("url = " + url + "\njson = " + json);
			LogUtil.d(status);
			
			if (status.getCode() == HttpURLConnection.HTTP_OK) {
				ProgramObjects tmpProgramObjects = new Gson().fromJson(json.toString(), ProgramObjects.class);
				LogUtil.d("tmpProgramObjects = " + tmpProgramObjects.toString());
				
				// Defaults to 1 when the page does not parse, so such a reply replaces the list.
				int currentPage = 1;
				try {
					currentPage = Integer.parseInt(tmpProgramObjects.getCurrentPage());
				} catch (Exception e) {
					LogUtil.e(e);
				}
				// A null or empty item list goes to the else branch.
				if(tmpProgramObjects.getArrayList() != null && tmpProgramObjects.getArrayList().size() > 0) {
					if(currentPage == 1) {
						if(listAdapter != null) {
							listAdapter.clear();
							listAdapter = null;
						}
						
						if(programObjects != null) {
							programObjects = null;
						}
						programObjects = tmpProgramObjects;
						listAdapter = new ProgramListAdapter(activity, programObjects.getArrayList(), true);
						listView.setAdapter(listAdapter);
					} else {
						programObjects.setCurrentPage(tmpProgramObjects.getCurrentPage());
						programObjects.getArrayList().addAll(tmpProgramObjects.getArrayList());
					}
					// Runs over the whole accumulated list after each reply, so earlier pages are
					// marked again.
					FavoritesArrayListUtil.checkListFavoritesState(activity, listAdapter, programObjects.getArrayList());
					activity.setProgramSearchCount(tmpProgramObjects.getTotalCount());
				} else {
					// An empty later page leaves the list as it is; an empty first page empties
					// the adapter but keeps it set on the list, nulls programObjects to stop
					// paging, and shows the result text.
					if(currentPage == 1) {
						if(listAdapter != null) {
							listAdapter.clear();
							listAdapter.notifyDataSetChanged();
						}
						
						programObjects = null;
						
						resultTextView.setVisibility(View.VISIBLE);
						activity.setProgramSearchCount("0");
					}
				}
			} else {
				throw new IOException("status.code = " + status.getCode());
			}
		} catch (Exception e) {
			LogUtil.e(e);
			Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
		} finally {
			isListScrollReq = false;
			LoadingDialog.hide();
		}
	}
	
	/**
	 * Resets the tab; with programObjects null, scrolling stops requesting pages.
	 */
	public void clear() {
		if(listAdapter != null) {
			listAdapter.clear();
			listAdapter = null;
		}
		if(programObjects != null) {
			programObjects.getArrayList().clear();
			programObjects = null;
		}
		resultTextView.setVisibility(View.GONE);
	}
	
	public ProgramObjects getProgramObjects() {
		return programObjects;
	}

	public TextView getResultTextView() {
		return resultTextView;
	}
}
