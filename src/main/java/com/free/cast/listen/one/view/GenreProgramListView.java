/*
 * Shows a genre's programs as a paged list with two sort tabs, and must be inflated under a
 * GenreActivity context. A caller starts with the public netReqList, which stores the genre id,
 * selects the matching tab and sends an AQuery JSON request. Tab clicks and scrolling to the end
 * of the list reuse that genre id through the private netReqList. Every response lands in
 * netResList, which rebuilds the adapter on page 1 and appends rows on later pages. The
 * isListScrollReq flag blocks a second scroll-triggered request until the response or a missing
 * network clears it, and item taps open CastActivity from the parent activity.
 */
package com.free.cast.listen.one.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.free.cast.listen.one.GenreActivity;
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

import org.json.JSONObject;

public class GenreProgramListView extends LinearLayout implements AdapterView.OnItemClickListener, View.OnClickListener, AbsListView.OnScrollListener {
	
	/**
	 * Sort keys placed into the request URL; the private netReqList picks one from whichever tab
	 * is selected, not from a stored field.
	 */
	public static final String GENRE_PROGRAM_LIST_ORDER_BY_NEW = "NEW";
	public static final String GENRE_PROGRAM_LIST_ORDER_BY_BEST = "BEST";	
	
	private GenreActivity genreActivity;
	private AQuery aQuery;
	
	private String genreName;
	private String genreId;
	private TextView genreTextView;
	private TextView orderByNewTextView;
	private TextView orderByBestTextView;
	private ListView listView;
	private ProgramListAdapter listAdapter;
	private ProgramObjects programObjects;
	/**
	 * True while a scroll-triggered page request is in flight, so repeated onScroll calls near the
	 * bottom don't send the same page twice; netResList clears it in its finally block, and the
	 * private netReqList clears it when no network is found.
	 */
	private boolean isListScrollReq;

    public GenreProgramListView(Context context) {
    	super(context);
    	init(context);
    }
    
    public GenreProgramListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    private void init(Context context) {
    	try {
    		LogUtil.d("context = " + context);
    		// The cast throws when the view is inflated under any other context; the catch below
    		// only logs it, leaving the child views unset.
    		this.genreActivity = (GenreActivity) context;
    		
        	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	View v = inflater.inflate(R.layout.view_genre_program_list, this);
        	// Created after inflation; both netReqList methods pass this object as the handler
        	// whose netResList method receives each response.
        	this.aQuery = new AQuery(this);
        	
        	this.genreTextView = (TextView) v.findViewById(R.id.genre_program_selected_genre_name_textview);
        	this.orderByNewTextView = (TextView) v.findViewById(R.id.genre_program_order_new_textview);
        	this.orderByBestTextView = (TextView) v.findViewById(R.id.genre_program_order_best_textview);
        	this.listView = (ListView) v.findViewById(R.id.genre_program_listview);
        	
        	this.orderByNewTextView.setOnClickListener(this);
        	this.orderByBestTextView.setOnClickListener(this);
        	this.listView.setOnItemClickListener(this);
        	this.listView.setOnScrollListener(this);
        	
        	// Starts on the new-first tab; the public netReqList may switch it before the first
        	// request.
        	setOrderByTextView(true);
        	
        	LogUtil.d("listView = " + listView);
    	} catch(Exception ex) {
    		LogUtil.e(ex);
    	}
    }
    
    /**
     * The selected flag doubles as the stored sort order that the private netReqList reads back,
     * so the flag and the text color must flip together.
     */
    private void setOrderByTextView(boolean isNew) {
    	if(isNew) {
    		this.orderByNewTextView.setSelected(true);
    		this.orderByBestTextView.setSelected(false);
			this.orderByNewTextView.setTextColor(Color.parseColor("#a8a6fd"));
			this.orderByBestTextView.setTextColor(Color.parseColor("#898989"));
    	} else {
    		this.orderByNewTextView.setSelected(false);
    		this.orderByBestTextView.setSelected(true);
			this.orderByNewTextView.setTextColor(Color.parseColor("#898989"));
			this.orderByBestTextView.setTextColor(Color.parseColor("#a8a6fd"));
    	}
    }

	@Override
	public void onClick(View v) {
		LogUtil.d("v = " + v + ", v.isSelected() = " + v.isSelected());

		// Tabs only switch when the tapped one isn't already selected, but page 1 is reloaded in
		// every case, including a tap on the current tab.
		if(v.equals(this.orderByNewTextView) && !this.orderByNewTextView.isSelected()) {
			setOrderByTextView(true);
		} else if(v.equals(this.orderByBestTextView) && !this.orderByBestTextView.isSelected()) {
			setOrderByTextView(false);
		}
		
		netReqList(1);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		LogUtil.d("adapterView = " + adapterView + ", view = " + view + ", position = " + position + ", id = " + id);
		
		ProgramObject po = this.listAdapter.getItem(position);
		this.listAdapter.notifyDataSetChanged();
		LogUtil.d("selected title = " + po.getProgramName());
		LogUtil.d("selected id = " + po.getProgramId());
		LogUtil.d("selected thumb url = " + po.getProgramThumb());
		
		// The intent is built and started from the parent activity, so the result for
		// ACTIVITY_REQUEST_CODE goes to the parent rather than to GenreActivity.
		Intent it = new Intent(this.genreActivity.getParent(), CastActivity.class);
		it.putExtra("INTENT_EXTRA_KEY_PROGRAM_OBJECT", po);
		it.putExtra("INTENT_EXTRA_KEY_SELECTED_MENU_INDEX", 1);
        this.genreActivity.getParent().startActivityForResult(it, CastActivity.ACTIVITY_REQUEST_CODE);
        
		// The click is logged by program id after the activity start has been requested.
		NetClickLog.netProgramClickLog(po.getProgramId());
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    	try {
    		if(this.programObjects != null) {
    			// The end is reached when the first visible row is at or past total minus visible;
    			// with 20 rows and 8 visible, count is 12, so firstVisibleItem 12 triggers a
    			// request. A totalItemCount of 0 is excluded, so an empty list never requests.
    			int count = totalItemCount - visibleItemCount;
    			if(firstVisibleItem >= count && totalItemCount != 0 && !this.isListScrollReq) {
    				LogUtil.d("programObjects.getCurrentPage() = " + this.programObjects.getCurrentPage() + ", programObjects.getTotalCount() = " + this.programObjects.getTotalCount());
    				// Page fields arrive as strings; a non-numeric value throws and is only logged
    				// by the catch below.
    				int currentPage = Integer.parseInt(this.programObjects.getCurrentPage());
    				int totalPage = Integer.parseInt(this.programObjects.getTotalPage());
    				// The next page is requested only while pages remain; on the last page the
    				// flag stays false and nothing is sent.
    				if(currentPage < totalPage) {
    					LogUtil.d("Loading next items");
    					this.isListScrollReq = true;
    					netReqList(currentPage + 1);
    				}
    			}
    		}    		
    	} catch(Exception ex) {
    		LogUtil.e(ex);
    	}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
	
	/**
	 * Empties and drops both the model and the adapter, so onScroll and onResume see null and do
	 * nothing until a page-1 response rebuilds them.
	 */
	public void clearList() {
		if(this.programObjects != null) {
			this.programObjects.getArrayList().clear();
			this.programObjects = null;
		}
		if(this.listAdapter != null) {
			this.listAdapter.clear();
			this.listAdapter = null;
		}
	}
    
    // 장르 프로그램 목록 요청
    public void netReqList(String genreName, String genreId, String orderBy, int reqPage) {
    	try {
    		this.genreName = genreName;
    		this.genreId = genreId;
    		
    		LogUtil.d("this.genreName = " + this.genreName);
    		LogUtil.d("this.genreId = " + this.genreId);

    		this.genreTextView.setText(genreName);    		
    		// Any value other than BEST, compared without case, selects the new-first tab, while
    		// orderBy itself goes into the URL unchanged; a null orderBy throws and ends in the
    		// network-error toast below.
    		if(orderBy.equalsIgnoreCase(GenreProgramListView.GENRE_PROGRAM_LIST_ORDER_BY_BEST)) {
    			setOrderByTextView(false);
    		} else {
    			setOrderByTextView(true);
    		}
    		    		
	    	// Only the UNKNOWN state counts as offline; in that case no request is made and the
	    	// loading dialog is never shown.
	    	if(AndroidUtil.getNetworkState(this.genreActivity) != NetworkInfo.State.UNKNOWN) {
	    		LoadingDialog.show(this.genreActivity, true);
	    		
	    		// The format string takes the genre id, the sort key and the page number, in that
	    		// order.
	    		String url = String.format(this.genreActivity.getString(R.string.api_genre_list_json), this.genreId, orderBy, reqPage);
	    		LogUtil.d("genre programe url = " + url);
	    		this.aQuery.ajax(url, JSONObject.class, this, "netResList");
	    	} else {
	    		Toast.makeText(this.genreActivity, this.genreActivity.getString(R.string.network_unknown), Toast.LENGTH_LONG).show();
	    	}
    	} catch(Exception ex) {
    		LogUtil.e(ex);
    		Toast.makeText(this.genreActivity, this.genreActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
    	}
    }
    
    // 장르 프로그램 목록 요청 (현재 정렬 기준, 페이지 지정)
    private void netReqList(int reqPage) {
    	// Relies on the genreId stored by the public overload; the sort key comes from whichever
    	// tab is selected.
    	if(AndroidUtil.getNetworkState(this.genreActivity) != NetworkInfo.State.UNKNOWN) {
    		LoadingDialog.show(this.genreActivity, true);
    		
    		String ordering = null;
    		if(this.orderByNewTextView.isSelected()) {
    			ordering = GENRE_PROGRAM_LIST_ORDER_BY_NEW;
    		} else {
    			ordering = GENRE_PROGRAM_LIST_ORDER_BY_BEST;
    		}
    		
    		String url = String.format(this.genreActivity.getString(R.string.api_genre_list_json), this.genreId, ordering, reqPage);
    		LogUtil.d("genre programe url = " + url);
    		this.aQuery.ajax(url, JSONObject.class, this, "netResList");
    	} else {
    		// The scroll guard is cleared here because no response will arrive to clear it in
    		// netResList.
    		this.isListScrollReq = false;
    		Toast.makeText(this.genreActivity, this.genreActivity.getString(R.string.network_unknown), Toast.LENGTH_LONG).show();
    	}
    }
    
    // 장르 프로그램 목록 응답
    public void netResList(String url, JSONObject json, AjaxStatus status) {
    	try {
    		LogUtil.d("url = " + url + "\njson = " + json);
    		LogUtil.d(status);
    		
    		// Any code other than 200 becomes an IOException, so the outer catch shows the
    		// network-error toast; parse failures in the inner catch are only logged.
    		if(status.getCode() == 200) {
    			// 성공
    			try {
    				Gson gson = new Gson();
					ProgramObjects tmpProgramObjects = gson.fromJson(json.toString(), ProgramObjects.class);
					LogUtil.d("tmpProgramObjects = " + tmpProgramObjects.toString());
					
					int currentPage = Integer.parseInt(tmpProgramObjects.getCurrentPage());
					// A page-1 response replaces the whole list, so a tab or genre change discards
					// the earlier rows; later pages append to the existing model.
					if(currentPage == 1) {
						// 첫 번째 페이지 임. 새로 추가함.
	    				if(this.listAdapter != null) {
	    					this.listAdapter.clear();
	    					this.listAdapter = null;
	    				}
	    				
	    				if(this.programObjects != null) {
	    					this.programObjects = null;
	    				}
	    				
						this.programObjects = tmpProgramObjects;
						
						// The adapter is built from the model's list, and later pages add to that
						// same list and then call notifyDataSetChanged.
						this.listAdapter = new ProgramListAdapter(this.genreActivity, this.programObjects.getArrayList(), true);
						this.listView.setAdapter(this.listAdapter);
						
						FavoritesArrayListUtil.checkListFavoritesState(this.genreActivity, this.listAdapter, this.programObjects.getArrayList());
					} else {
						// 두 번째 이상 페이지 임. 기존 curPage 정보 업뎃
						this.programObjects.setCurrentPage(tmpProgramObjects.getCurrentPage());
						// Favorite state is marked on the new items before they are added to the
						// existing list.
						FavoritesArrayListUtil.checkListFavoritesState(this.genreActivity, this.listAdapter, tmpProgramObjects.getArrayList());
						
						// 기존 값 리스트 업뎃
						this.programObjects.getArrayList().addAll(tmpProgramObjects.getArrayList());
						this.listAdapter.notifyDataSetChanged();
					}
					
					if(this.programObjects != null) {
						String gidxLog = "programObjects.gidx = " + this.programObjects.getGroupIdx();
						String currentPageLog = "\n-currentPage = " + this.programObjects.getCurrentPage();
						String totalPageLog = "\n-totalPage = " + this.programObjects.getTotalPage();
						String totalCountLog = "\n-totalCount = " + this.programObjects.getTotalCount();
						String listSizeLog = "\n-list size = " + this.programObjects.getArrayList().size();
						LogUtil.d(gidxLog + currentPageLog + totalPageLog + totalCountLog + listSizeLog);
					} else {
						LogUtil.d("programObjects is null !!");
					}
    			} catch(Exception ex) {
    				LogUtil.e(ex);
    			}
    		} else {
    			throw new IOException("status.code = " + status.getCode());
    		}
    	} catch(Exception e) {
    		LogUtil.e(e);
    		Toast.makeText(this.genreActivity, this.genreActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
    	} finally {
    		// Runs after success, HTTP failure and parse failure alike, so the scroll guard and
    		// the loading dialog are released once any response arrives.
    		this.isListScrollReq = false;
    		LoadingDialog.hide();
    	}
    }
    
    public void onResume() {
    	LogUtil.d("즐겨찾기 데이터 셋팅.");
    	// 아직 목록이 없으면 (로드 전 또는 clearList 후) 설정할 것이 없음
    	if(this.programObjects == null) {
    		return;
    	}
    	// Re-marks favorite state on every loaded row through the current adapter each time the
    	// host resumes.
    	FavoritesArrayListUtil.checkListFavoritesState(this.genreActivity, this.listAdapter, this.programObjects.getArrayList());
    }
}
