/*
 * Shows cast episodes in a list and starts downloads from a per-row button. getView fills each row
 * from a CastObject: the air date, a title recoloured when its cast id is in the last-viewed list,
 * an optional progress percentage, a program title in the search layout, a content-type icon lit
 * for the media player's current cast, and a download icon that reflects isClickDownload. The
 * adapter is its own click listener. getView tags each download icon with a marker and the row
 * position, and onClick reads both back to find the CastObject, queue it with the download service
 * and redraw the list.
 */
package com.free.cast.listen.one.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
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
import com.free.cast.listen.one.service.DownloadService;
import com.elrotec.android.util.DateUtil;
import com.elrotec.android.util.LogUtil;
import com.calteto.android.freecast.R;

import java.util.ArrayList;

public class CastListAdapter extends ArrayAdapter<CastObject> implements View.OnClickListener  {

	private Activity context;
	private LayoutInflater inflater;
	private ArrayList<CastObject> list;
	private int resourceId;
	/**
	 * Must be set through setLastViewCastArrayList before rows are drawn, because getView iterates
	 * it for every row.
	 */
	private LastViewCastArrayList lastViewCastArrayList = null;
	/**
	 * resourceId picks the row layout, and getView compares it with row_search_cast_list to decide
	 * whether to fill the extra program title. The context must be an Activity; onClick uses it
	 * for dialogs and toasts.
	 */
	public CastListAdapter(Context context, ArrayList<CastObject> list, int resourceId) {
		super(context, resourceId, list);
		LogUtil.d();
		this.context = (Activity)context;
		this.list = list;
		this.resourceId = resourceId;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LogUtil.d("list = " + (list != null ? list.size() : "list is null "));
	}
	
	/**
	 * Returns the same list instance the adapter reads, so edits made through it appear after the
	 * next redraw.
	 */
	public ArrayList<CastObject> getArrayList()
	{
		return list;
	}

	public void setLastViewCastArrayList(LastViewCastArrayList value)
	{
		lastViewCastArrayList = value;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = inflater.inflate(resourceId, null);
		try 
		{
			
			TextView dateTextView = (TextView)view.findViewById(R.id.row_program_cast_date_textview);
			TextView titleTextView = (TextView)view.findViewById(R.id.row_program_cast_title_textview);
			ImageView contentTypeImageView = (ImageView)view.findViewById(R.id.row_program_cast_content_type_imageview);
			ImageView downloadImageView = (ImageView)view.findViewById(R.id.row_program_cast_download_imageview);
			LinearLayout downloadPercentLayout = (LinearLayout)view.findViewById(R.id.layout_dowload_percent);
			TextView downloadPercentTextView = (TextView)view.findViewById(R.id.row_download_percent);
			
			// The plain tag marks the view kind and the keyed tag holds the position as a String.
			// onClick casts both to String and parses the position, so both must stay Strings.
			downloadImageView.setTag("D");
			// position tag 정보를 삽입한다.
			downloadImageView.setTag(R.string.tag_position_key,String.valueOf(position));
			downloadImageView.setOnClickListener(this);			
			
			CastObject data = list.get(position);
			view.setBackgroundResource(R.drawable.selector_row_cast_bg);
			
			dateTextView.setText(DateUtil.getDateAndDayOfWeek(data.getAirDate()));
			
			titleTextView.setText(data.getTitle());
			titleTextView.setTextColor(Color.parseColor("#111111"));
			// The title starts in the default colour and switches to the second colour at the
			// first saved entry whose cast id equals this row's, then stops searching.
			for(CastObject saveObject : lastViewCastArrayList)
			{
				if(saveObject.getCastId().equals(data.getCastId()))
				{
					titleTextView.setTextColor(Color.parseColor("#6a7dcb"));
					break;
				}
			}
			
			// The percent layout may be missing from some row layouts, hence the null check.
			// Progress shows only strictly between 0 and 100: 37 shows "(37%)", while 0 or 100
			// hides it.
			if(downloadPercentLayout != null)
			{
				if(data.getDownloadPercent() > 0 
						&& data.getDownloadPercent() < 100)
				{
					downloadPercentLayout.setVisibility(View.VISIBLE);
					downloadPercentTextView.setText("("+data.getDownloadPercent()+"%)");
				}
				else
				{
					downloadPercentLayout.setVisibility(View.GONE);
				}
			}
			
			
			// Only the search layout has a program title view, so only that layout fills it.
			if(resourceId == R.layout.row_search_cast_list)
			{
				TextView programTitleTextView = (TextView)view.findViewById(R.id.row_program_title_textview);
				programTitleTextView.setText(data.getProgramTitle());
			}
			
			if(data.getContentType() != null)
			{
				contentTypeImageView.setVisibility(View.VISIBLE);
				// The "on" icon marks the row whose cast id matches the current cast of an
				// existing media player. A content type of "A", in any case, selects the sound
				// drawable; every other type selects the video drawable.
				if(AppApplication.getMediaPlayerService().getMediaPlayer() != null
						&& AppApplication.getMediaPlayerService().getBroadCastObject()
							.getCurrentCast().getCastId().equals(data.getCastId()))
				{
					if(data.getContentType().equalsIgnoreCase("A"))
					{
						contentTypeImageView.setImageResource(R.drawable.selector_row_sound_btn_on);
					}
					else
					{
						contentTypeImageView.setImageResource(R.drawable.selector_row_video_btn_on);
					}
				}
				else
				{
					if(data.getContentType().equalsIgnoreCase("A"))
					{
						contentTypeImageView.setImageResource(R.drawable.selector_row_sound_btn_off);
					}
					else
					{
						contentTypeImageView.setImageResource(R.drawable.selector_row_video_btn_off);
					}
				}
			}
			else
			{
				contentTypeImageView.setVisibility(View.GONE);
			}
			
			// A cast already clicked for download shows the "off" icon, matching the flag that
			// onClick checks.
			if(data.isClickDownload())
			{
				downloadImageView.setImageResource(R.drawable.btn_down_off);
			}
			else
			{
				downloadImageView.setImageResource(R.drawable.btn_down_on);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return view;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	/**
	 * Reads the tag and position written in getView. Any failure, such as a view without those
	 * tags, is caught and logged.
	 */
	@Override
	public void onClick(View view) {
		LogUtil.d("view = " + view + "view.getTag() = " + (view != null ? view.getTag() : null));
		try {
			String tag = (String)view.getTag();
			int position = Integer.parseInt((String)view.getTag(R.string.tag_position_key));
			// A first click goes ahead only if external storage exists and has space. It sets
			// isClickDownload before queueing, so a repeat click reaches the toast branch, and
			// notifyDataSetChanged redraws the icon as "off".
			if (tag.equals("D")) {
				//다운로드.
				
				if(list.get(position).isClickDownload() == false)
				{
					if(DownloadService.isExternalStorage())
					{
						if(DownloadService.checkSdcardSpace())
						{
							list.get(position).setClickDownload(true);
							AppApplication.getDownloadService().addDownloadList(context, list.get(position));
							notifyDataSetChanged();
							NetClickLog.netCastDownloadClickLog(list.get(position).getCastId());
						}
						else
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle("알림");
							builder.setMessage("휴대폰 내 저장공간이 부족합니다.\n저장공간 확보 후 다시 시도해 주세요.");
							builder.setPositiveButton("확인",null);
							builder.show();
						}
					}
					else
					{
						Toast t = Toast.makeText(context, "저장할 수 있는 공간이 없습니다.", Toast.LENGTH_SHORT);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
					}
				}
				else
				{
					Toast t = Toast.makeText(context, "My Cast > 다운로드 메뉴에서 확인해 주세요.",  Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
				
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

}
