/*
 * Lists the user's favorite programs, loaded from storage, with the newest first by either program
 * update date or the date each was favorited. The order button's tag holds the current order;
 * pressing it flips the tag and icon and reloads the list. Clicking a program whose on-air value
 * is "N" offers to remove it from favorites and reloads; any other program opens CastActivity for
 * a result. The first visible row is recorded on each click and restored on each reload.
 */
package com.free.cast.listen.one.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.free.cast.listen.one.CastActivity;
import com.free.cast.listen.one.MyCastActivity;
import com.free.cast.listen.one.adapter.FavoritesProgramListAdapter;
import com.free.cast.listen.one.net.log.NetClickLog;
import com.free.cast.listen.one.object.FavoritesArrayList;
import com.free.cast.listen.one.object.ProgramObject;
import com.free.cast.listen.one.object.util.FavoritesArrayListUtil;
import com.elrotec.android.util.LogUtil;
import com.calteto.android.freecast.R;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;

public class MyCastFavoritesView extends LinearLayout implements AdapterView.OnItemClickListener,
		FavoritesProgramListAdapter.FavoritesProgramListAdapterListener, View.OnClickListener {
	
	/**
	 * These two values are the only tags stored on the order button.
	 */
	private final String ORDER_BY_UPDATE = "UPDATE";
	private final String ORDER_BY_FAVORITES = "FAVORITES";

	/**
	 * Compares update-date strings with the default-locale Collator in ascending order;
	 * setFavoritesList then reverses the sorted list.
	 */
	private static final Comparator<ProgramObject> updateComparator = new Comparator<ProgramObject>() {
		private final Collator collator = Collator.getInstance();
		@Override
		public int compare(ProgramObject programObject1, ProgramObject programObject2) {
			return collator.compare(programObject1.getProgramUpdateDate(), programObject2.getProgramUpdateDate());
		}
	};

	/**
	 * A null favorites date is replaced in the object itself by a fixed default before comparing,
	 * so sorting writes that default into any entry that has no date.
	 */
	private static final Comparator<ProgramObject> favoritesDateComparator = new Comparator<ProgramObject>() {
		private final Collator collator = Collator.getInstance();
		@Override
		public int compare(ProgramObject programObject1, ProgramObject programObject2) {
			if (programObject1.getFavoritesDate() == null) {
				programObject1.setFavoritesDate("20140721000000");
			}

			if (programObject2.getFavoritesDate() == null) {
				programObject2.setFavoritesDate("20140721000000");
			}

			return collator.compare(programObject1.getFavoritesDate(), programObject2.getFavoritesDate());
		}
	};

	private MyCastActivity myCastActivity;

	private AQuery aQuery;
	private TextView noneListTextView;
	private LinearLayout orderLayout;
	private ImageButton orderImageButton;

	private ListView listView;
	private FavoritesProgramListAdapter programListAdapter;
	
	/**
	 * Recorded on each item click and restored by setSelection on each reload, so a reload keeps
	 * the scroll near the last clicked row.
	 */
	private int firstVisiblePosition;

	public MyCastFavoritesView(Context context) {
		super(context);
		init(context);
	}

	public MyCastFavoritesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		try {
			LogUtil.d("context = " + context);
			// A context that is not a MyCastActivity makes this cast throw, and the rest of init
			// is skipped into the catch.
			myCastActivity = (MyCastActivity) context;

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.view_mycast_favorites, this);

			aQuery = new AQuery(this);

			orderLayout = (LinearLayout) view.findViewById(R.id.mycast_favorites_order_layout);
			noneListTextView = (TextView) view.findViewById(R.id.mycast_none_list_textview);
			orderImageButton = (ImageButton) view.findViewById(R.id.mycast_favorites_order_imagebutton);

			listView = (ListView) view.findViewById(R.id.mycast_favorites_program_listview);

			listView.setOnItemClickListener(this);
			LogUtil.d("listView = " + listView);

			orderImageButton.setOnClickListener(this);
			// Starts in update-date order; the tag and its icon always change together.
			orderImageButton.setTag(ORDER_BY_UPDATE);
			orderImageButton.setImageResource(R.drawable.btn_updatecast);

			onResume();
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	public void onResume() {
		setFavoritesList();
	}

	/**
	 * Reloads from storage on each call and builds a new adapter instead of refilling the old one.
	 */
	private void setFavoritesList() {
		LogUtil.d("즐겨찾기 목록 갱신 시작.");

		noneListTextView.setVisibility(View.GONE);

		FavoritesArrayList favoritesArrayList = FavoritesArrayListUtil.loadData(myCastActivity);
		if (favoritesArrayList.size() > 0) {
			// The old adapter is cleared and dropped before a new one is built over the freshly
			// loaded list.
			if (programListAdapter != null) {
				programListAdapter.clear();
				programListAdapter.notifyDataSetChanged();
				programListAdapter = null;
			}
			
			// Both orders sort ascending and then reverse: dates sorted as A, B, C show as C, B,
			// A, newest first.
			if (((String)orderImageButton.getTag()).equals(ORDER_BY_FAVORITES)) {
				LogUtil.d("정순정렬");
				Collections.sort(favoritesArrayList, favoritesDateComparator);
				LogUtil.d("역순정렬");
				Collections.reverse(favoritesArrayList);
			} else {
				LogUtil.d("정순정렬");
				Collections.sort(favoritesArrayList, updateComparator);
				LogUtil.d("역순정렬");
				Collections.reverse(favoritesArrayList);
			}

			programListAdapter = new FavoritesProgramListAdapter(myCastActivity, favoritesArrayList);
			programListAdapter.setFavoritesProgramListAdapterListener(this);
			listView.setAdapter(programListAdapter);
			programListAdapter.notifyDataSetChanged();
			
			// Restores the first visible row recorded by the last item click.
			listView.setSelection(firstVisiblePosition);

			orderLayout.setVisibility(View.VISIBLE);
		} else {
			// Drops the rows of the last load, which still hold the last favorite.
			if (programListAdapter != null) {
				programListAdapter.clear();
			}
			noneListTextView.setVisibility(View.VISIBLE);
			orderLayout.setVisibility(View.GONE);
		}

		LogUtil.d("즐겨찾기 목록 갱신 끝.");
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		LogUtil.d("adapterView = " + adapterView + ", view = " + view + ", position = " + position + ", id = " + id);
		
		final ProgramObject programObject = programListAdapter.getItem(position);
		// Only an explicit "N" offers removal; a null value falls through to opening the program.
		if ((programObject.getOnAirTime() != null) && programObject.getOnAirTime().equalsIgnoreCase("N")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(myCastActivity);
			builder.setMessage("해당 방송은 서비스가 종료되었습니다.\n구독목록에서 삭제하시겠습니까?");
			builder.setCancelable(false);
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int id) {
	            	// Reloads from storage, removes the first entry with the same program id,
	            	// saves the whole list and rebuilds the view.
	            	FavoritesArrayList favoritesArrayList = FavoritesArrayListUtil.loadData(myCastActivity);
	            	LogUtil.d("111111111111 arrayList = " + favoritesArrayList.size());
	        		if (favoritesArrayList.size() > 0) {
	        			for (int i = 0; i < favoritesArrayList.size(); i++) {
	        				if (favoritesArrayList.get(i).getProgramId().equals(programObject.getProgramId())) {
	        					favoritesArrayList.remove(i);
	        					break;
	        				}
	        			}
	        		}
	        		LogUtil.d("222222222222222 arrayList = " + favoritesArrayList.size());
	        		
	            	FavoritesArrayListUtil.saveAll(myCastActivity, favoritesArrayList);
	            	setFavoritesList();
	            }
	        });
			builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
			      @Override
			      public void onClick(DialogInterface dialog, int id) {
			            dialog.dismiss();
			      }
			});
			builder.show();
		} else {
			Intent intent = new Intent(myCastActivity, CastActivity.class);
			intent.putExtra("INTENT_EXTRA_KEY_PROGRAM_OBJECT", programObject);
			intent.putExtra("INTENT_EXTRA_KEY_SELECTED_MENU_INDEX", 3);
			myCastActivity.startActivityForResult(intent, CastActivity.ACTIVITY_REQUEST_CODE);
		}

		// Logged in both branches, including when only the removal dialog is shown.
		NetClickLog.netProgramClickLog(programObject.getProgramId());
		
		firstVisiblePosition = adapterView.getFirstVisiblePosition();
	}

	@Override
	public void onClearProgramList() {
		noneListTextView.setVisibility(View.VISIBLE);
		orderLayout.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View view) {
		if (view.equals(orderImageButton)) {
			// Flips the tag and icon between the two orders; onResume then reloads and sorts under
			// the new one.
			if (((String) orderImageButton.getTag()).equals(ORDER_BY_FAVORITES)) {
				orderImageButton.setTag(ORDER_BY_UPDATE);
				orderImageButton.setImageResource(R.drawable.btn_updatecast);
			} else {
				orderImageButton.setTag(ORDER_BY_FAVORITES);
				orderImageButton.setImageResource(R.drawable.btn_favoritecast);
			}
			
			onResume();
		}
	}
}
