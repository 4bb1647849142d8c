/*
 * Shows recently viewed casts with optional delete checkboxes and per-item download buttons.
 * getView caches child views in a ViewHolder. It tags each check and download view with a role
 * string plus the item position under tag_position_key, so the shared onClick can tell which
 * button was tapped and for which item. The delete-mode flag set through setDeleteMode decides
 * whether checkboxes are drawn at all. A download tap checks storage, marks the item, queues it
 * with the download service, redraws the list, sends a click log and saves the whole list on a
 * background thread.
 */
package com.free.cast.listen.one.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.free.cast.listen.one.AppApplication;
import com.free.cast.listen.one.net.log.NetClickLog;
import com.free.cast.listen.one.object.CastObject;
import com.free.cast.listen.one.object.LastViewCastArrayList;
import com.free.cast.listen.one.object.util.LastViewCastArrayListUtil;
import com.free.cast.listen.one.service.DownloadService;
import com.elrotec.android.util.DateUtil;
import com.elrotec.android.util.LogUtil;
import com.calteto.android.freecast.R;

import java.util.ArrayList;

public class LastViewCastListAdapter extends ArrayAdapter<CastObject> implements View.OnClickListener {

	private Activity context;
	private ArrayList<CastObject> list;
	private LayoutInflater inflater;
	private static final int RESOURCE_ID = R.layout.row_last_cast_list;
	/**
	 * Read only in getView, so changing it affects rows only once they are redrawn.
	 */
	private boolean isDeleteMode;
	/**
	 * Role tags that onClick compares against to pick the action.
	 */
	public static final String TAG_CHECK = "TAG_CHECK";
	public static final String TAG_DOWNLOAD = "TAG_DOWNLOAD";
	
	public static class ViewHolder {
		public TextView dateTextView;
		public TextView programNameTextView;
		public TextView titleTextView;
		public ImageView checkImageView;
		public ImageView contentTypeImageView;
		public ImageView downloadImageView;
		public LinearLayout downloadPercentLayout;
		public TextView downloadPercentTextView;
	}

	public LastViewCastListAdapter(Context context, ArrayList<CastObject> list) {
		super(context, RESOURCE_ID, list);
		LogUtil.d();

		this.context = (Activity) context;
		this.list = list;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LogUtil.d("list = " + ((this.list != null) ? this.list.size() : "list is null "));
	}

	/**
	 * Returns the same list the adapter draws from, so changes made by callers, such as delete
	 * checks, show up on the next redraw.
	 */
	public ArrayList<CastObject> getArrayList() {
		return list;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		ViewHolder holder;
		if (convertView == null) {
			row = inflater.inflate(RESOURCE_ID, null);
			holder = new ViewHolder();
			try {
				holder.checkImageView = (ImageView) row.findViewById(R.id.row_lastview_cast_checkbox_imageivew);
				holder.dateTextView = (TextView) row.findViewById(R.id.row_lastview_cast_date_textview);
				holder.programNameTextView = (TextView) row.findViewById(R.id.row_lastview_cast_name_textview);
				holder.titleTextView = (TextView) row.findViewById(R.id.row_lastview_cast_title_textview);
				holder.contentTypeImageView = (ImageView) row.findViewById(R.id.row_lastview_cast_content_type_imageview);
				holder.downloadImageView = (ImageView) row.findViewById(R.id.row_lastview_cast_download_imageview);
				holder.downloadPercentLayout = (LinearLayout) row.findViewById(R.id.layout_dowload_percent);
				holder.downloadPercentTextView = (TextView) row.findViewById(R.id.row_download_percent);
				row.setTag(holder);
			} catch (Exception e) {
				LogUtil.e(e.toString());
			}
		}else{
			holder = (ViewHolder) row.getTag();
		}

		if (this.list != null) {
			final CastObject dataObject = this.list.get(position);
			if (dataObject != null) {
				try {
					holder.dateTextView.setText(DateUtil.getDateAndDayOfWeek(dataObject.getAirDate()));
					holder.programNameTextView.setText(dataObject.getProgramTitle());
					holder.titleTextView.setText(dataObject.getTitle());
					
					// The plain tag holds the role and the keyed tag holds the position as a
					// String, which onClick parses back. Both are reset on every bind because a
					// recycled view still carries its previous item's position.
					holder.checkImageView.setTag(TAG_CHECK);
					holder.checkImageView.setTag(R.string.tag_position_key, String.valueOf(position));
					holder.checkImageView.setOnClickListener(this);
					
					holder.downloadImageView.setTag(TAG_DOWNLOAD);
					holder.downloadImageView.setTag(R.string.tag_position_key, String.valueOf(position));
					holder.downloadImageView.setOnClickListener(this);
					
					// In delete mode the check's selected state mirrors the item's delete flag.
					// Outside delete mode the check is hidden, but the flag is left unchanged.
					if(isDeleteMode == true){
						holder.checkImageView.setVisibility(View.VISIBLE);
						if(dataObject.isDeleteCheck() == true){
							holder.checkImageView.setSelected(true);
						}else{
							holder.checkImageView.setSelected(false);
						}
					}else{
						holder.checkImageView.setVisibility(View.GONE);
					}
					
					// Progress shows only strictly between 0 and 100. For example, 45 shows
					// "(45%)", while 0 or 100 hides the layout.
					if(dataObject.getDownloadPercent() > 0 && dataObject.getDownloadPercent() < 100){
						holder.downloadPercentLayout.setVisibility(View.VISIBLE);
						holder.downloadPercentTextView.setText("("+dataObject.getDownloadPercent()+"%)");
					}else{
						holder.downloadPercentLayout.setVisibility(View.GONE);
					}
					
					if (dataObject.getContentType() != null){
						holder.contentTypeImageView.setVisibility(View.VISIBLE);
						// An item counts as playing when a media player exists and the service's
						// current cast id equals this item's id. Content type "A" picks the sound
						// icon, and any other non-null type picks the video icon, each in an on or
						// off variant.
						if(AppApplication.getMediaPlayerService().getMediaPlayer() != null && AppApplication.getMediaPlayerService().getBroadCastObject().getCurrentCast().getCastId().equals(dataObject.getCastId())){
							if (dataObject.getContentType().equalsIgnoreCase("A")) {
								holder.contentTypeImageView.setImageResource(R.drawable.selector_row_sound_btn_on);
							}else{
								holder.contentTypeImageView.setImageResource(R.drawable.selector_row_video_btn_on);
							}
						}else{
							if (dataObject.getContentType().equalsIgnoreCase("A")) {
								holder.contentTypeImageView.setImageResource(R.drawable.selector_row_sound_btn_off);
							}else{
								holder.contentTypeImageView.setImageResource(R.drawable.selector_row_video_btn_off);
							}
						}
					}else{
						holder.contentTypeImageView.setVisibility(View.GONE);
					}
					
					// Once a download was requested, the button shows its off image, and onClick
					// answers a further tap with a toast.
					if (dataObject.isClickDownload()){
						holder.downloadImageView.setImageResource(R.drawable.btn_down_off);
					}else{
						holder.downloadImageView.setImageResource(R.drawable.btn_down_on);
					}
					
					
				} catch (Exception e) {
					LogUtil.e(e.toString());
				}
			}
		}

		return row;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public void onClick(View view) {
		LogUtil.d("view = " + view + "view.getTag() = " + (view != null ? view.getTag() : null));
		
		try {
			// A view without a String tag or without a numeric position tag throws here, and the
			// exception is caught below.
			String tag = (String)view.getTag();

			int position = Integer.parseInt((String)view.getTag(R.string.tag_position_key));
			if (tag.equals(TAG_CHECK)) {
				// Toggles the flag and updates only the tapped view's selected state, without
				// redrawing the list.
				list.get(position).setDeleteCheck(!list.get(position).isDeleteCheck());
				view.setSelected(list.get(position).isDeleteCheck());
			} else if (tag.equals(TAG_DOWNLOAD)) {
				if (list.get(position).isClickDownload() == false) {
					// SD카드 상태 확인
					if (DownloadService.isExternalStorage() == true) {
						// SD카드 용량 확인
						if (DownloadService.checkSdcardSpace() == true) {
							// The flag is set before notifyDataSetChanged, so the redraw already
							// shows the off download icon.
							list.get(position).setClickDownload(true);
							AppApplication.getDownloadService().addDownloadList(context, list.get(position));
							notifyDataSetChanged();
							
							// NET LOG
							NetClickLog.netCastDownloadClickLog(list.get(position).getCastId());
							
							// The copy into a LastViewCastArrayList and the save both run on a new
							// thread, keeping file work off the UI thread.
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									LastViewCastArrayList arrayList = new LastViewCastArrayList();
									arrayList.addAll(list);
									LastViewCastArrayListUtil.save(AppApplication.getAppContext(), arrayList);
								}
							}).start();
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle("알림");
							builder.setMessage("휴대폰 내 저장공간이 부족합니다.\n저장공간 확보 후 다시 시도해 주세요.");
							builder.setPositiveButton("확인", null);
							builder.show();
						}
					} else {
						Toast t = Toast.makeText(context, "저장할 수 있는 공간이 없습니다.", Toast.LENGTH_SHORT);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
					}
				} else {
					Toast t = Toast.makeText(context, "My Cast > 다운로드 메뉴에서 확인해 주세요.", Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}

	}

	public boolean isDeleteMode() {
		return isDeleteMode;
	}

	/**
	 * Does not call notifyDataSetChanged, so callers must trigger a redraw for checkboxes to
	 * appear or disappear.
	 */
	public void setDeleteMode(boolean isDeleteMode) {
		this.isDeleteMode = isDeleteMode;
	}
}
