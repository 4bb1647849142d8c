/*
 * Lists casts for the download screen, with a per-row download button and a delete mode that shows
 * check boxes. getView fills each row from a CastObject with the date, program name and title. It
 * adds a percentage while progress is between 0 and 100 and a content-type icon lit for the media
 * player's current cast. It ends with either the file size for completed items or a download
 * button whose image depends on whether the download service is active. The adapter handles clicks
 * on both the check box and the download icon, telling them apart by a String tag and finding the
 * item by a position tag, both set in getView. isDeleteMode is read by getView, so a change takes
 * effect when rows are redrawn.
 */
package com.free.cast.listen.one.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.NetworkInfo;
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
import com.free.cast.listen.one.service.DownloadService;
import com.elrotec.android.util.AndroidUtil;
import com.elrotec.android.util.DateUtil;
import com.elrotec.android.util.LogUtil;
import com.calteto.android.freecast.R;

import java.util.ArrayList;

public class DownloadCastListAdapter extends ArrayAdapter<CastObject> implements View.OnClickListener{
	
	// viewholder pattern
	public static class ViewHolder {
		TextView dateTextView;
		TextView programNameTextView;
		TextView titleTextView;
		ImageView contentTypeImageView;
		TextView fileSizeTextView;
		ImageView downloadImageView;
		ImageView checkImageView;
	}
	private Activity context;
	private LayoutInflater inflater;
	private ArrayList<CastObject> list;
	/**
	 * Set through setDeleteMode; while false, every row drawn hides its check box.
	 */
	private boolean isDeleteMode = false;
	private static final int RESOURCE_ID = R.layout.row_download_cast_list;

	
	/**
	 * The context must be an Activity because it is cast; onClick uses it for dialogs, toasts and
	 * the download service.
	 */
	public DownloadCastListAdapter(Context context, ArrayList<CastObject> list) {
		super(context, RESOURCE_ID, list);
		LogUtil.d();
		this.context = (Activity)context;
		this.list = list;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LogUtil.d("list = " + (list != null ? list.size() : "list is null "));
		
		
	}
	
	/**
	 * Returns the same list instance the adapter reads, including the delete-check flags that
	 * onClick toggles on its objects.
	 */
	public ArrayList<CastObject> getArrayList()
	{
		return list;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		try 
		{

			// Every call inflates a new row rather than reusing convertView.
			view = inflater.inflate(RESOURCE_ID, null);

			ImageView checkImageView = (ImageView)view.findViewById(R.id.row_download_cast_checkbox_imageivew);
			TextView dateTextView = (TextView)view.findViewById(R.id.row_download_cast_date_textview);
			TextView programNameTextView = (TextView)view.findViewById(R.id.row_download_cast_name_textview);
			TextView titleTextView = (TextView)view.findViewById(R.id.row_download_cast_title_textview);
			ImageView contentTypeImageView = (ImageView)view.findViewById(R.id.row_download_cast_content_type_imageview);
			ImageView downloadImageView = (ImageView)view.findViewById(R.id.row_download_cast_download_imageview);
			TextView fileSizeTextView = (TextView)view.findViewById(R.id.row_download_cast_filesize_textview);

			LinearLayout downloadPercentLayout = (LinearLayout)view.findViewById(R.id.layout_dowload_percent);
			TextView downloadPercentTextView = (TextView)view.findViewById(R.id.row_download_percent);
			
			// A null list or a null item leaves the blank inflated row unfilled, and that row is
			// returned.
			if(list != null)
			{
				CastObject data = list.get(position);
				if(data != null)
				{
					// Failures while filling the row are logged with a stack trace, and the partly
					// filled row is still returned.
					try 
					{
						dateTextView.setText(DateUtil.getDateAndDayOfWeek(data.getAirDate()));
						programNameTextView.setText(data.getProgramTitle());
						
						titleTextView.setText(data.getTitle());
						downloadImageView.setOnClickListener(DownloadCastListAdapter.this);
						downloadImageView.setTag(position);
						
						// The check box gets the same two-tag scheme as the download icon, a
						// String marker plus the position as a String, so onClick can branch on
						// the marker.
						checkImageView.setTag("TAG_CHECK");
						checkImageView.setTag(R.string.tag_position_key,String.valueOf(position));
						checkImageView.setOnClickListener(DownloadCastListAdapter.this);
						
						// Both branches give the program name the same colour; only the title
						// colour separates completed rows from unfinished ones.
						if(data.isDownloadCompleted())
						{
							programNameTextView.setTextColor(Color.parseColor("#5858a8"));
							titleTextView.setTextColor(Color.parseColor("#575757"));
						}
						else
						{
							programNameTextView.setTextColor(Color.parseColor("#5858a8"));
							titleTextView.setTextColor(Color.parseColor("#050505"));
						}
						
						// This overwrites the Integer tag set above. onClick casts getTag() to
						// String, so the icon must end with this String tag, with its position
						// carried in the keyed tag.
						downloadImageView.setTag("TAG_DOWNLOAD");
						// position tag 정보를 삽입한다.
						downloadImageView.setTag(R.string.tag_position_key,String.valueOf(position));
						downloadImageView.setOnClickListener(DownloadCastListAdapter.this);
						
						
						// In delete mode the check box is shown and its selected state mirrors
						// isDeleteCheck, so a redraw keeps the toggles made in onClick.
						if(isDeleteMode)
						{
							checkImageView.setVisibility(View.VISIBLE);
							if(data.isDeleteCheck())
							{
								checkImageView.setSelected(true);
							}
							else
							{
								checkImageView.setSelected(false);
							}
						}
						else
						{
							checkImageView.setVisibility(View.GONE);
							
						}

						
						
						// Progress shows only strictly between 0 and 100: 55 shows "(55%)", while
						// 0 or 100 hides the layout.
						if(data.getDownloadPercent() > 0 && data.getDownloadPercent() < 100)
						{
							downloadPercentLayout.setVisibility(View.VISIBLE);
							downloadPercentTextView.setText("("+data.getDownloadPercent()+"%)");
						}
						else
						{
							downloadPercentLayout.setVisibility(View.GONE);
						}
						
						if(data.getContentType() != null)
						{
							contentTypeImageView.setVisibility(View.VISIBLE);
							
							LogUtil.d("getView::AppApplication.getMediaPlayerService().getMediaPlayer()="+AppApplication.getMediaPlayerService().getMediaPlayer());
							
							LogUtil.d("getView::data.getContentType()="+data.getContentType());
							
							// The "on" icon marks the current cast of an existing media player. A
							// content type of "A", in any case, selects the sound drawable; all
							// other types select the video drawable.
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
						
						// Completed rows show their file size and the "off" icon. For unfinished
						// rows the icon is "on" only while the download service reports no active
						// downloader, so an active download turns the icon "off" on every
						// unfinished row drawn.
						if(data.isDownloadCompleted())
						{
							fileSizeTextView.setVisibility(View.VISIBLE);
							fileSizeTextView.setText(data.getFileSize());
							downloadImageView.setImageResource(R.drawable.btn_down_off);
						}
						else if(data.isDownloadCompleted() == false)
						{
							fileSizeTextView.setVisibility(View.GONE);
							if(AppApplication.getDownloadService().isDownloaderActive() == false)
							{
								downloadImageView.setImageResource(R.drawable.btn_down_on);
							}
							else 
							{
								downloadImageView.setImageResource(R.drawable.btn_down_off);
							}
						}
					} catch (Exception e)
					{
						e.printStackTrace();
						LogUtil.e(e.toString());
					}
				}
			}
		} catch (Exception e) 
		{
			LogUtil.e(e.toString());
		}
		
		return view;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}
	

	/**
	 * Branches on the String tag set in getView. The keyed tag is parsed as the index into list,
	 * so a missing or non-numeric value lands in the catch and is only logged.
	 */
	@Override
	public void onClick(View view) {
		LogUtil.d("view = " + view + "view.getTag() = " + (view != null ? view.getTag() : null));
		try {
			String tag = (String)view.getTag();
			int position = Integer.parseInt((String)view.getTag(R.string.tag_position_key));
			// Flips the item's isDeleteCheck and sets the clicked view's selected state directly,
			// without redrawing the list.
			if(tag.equals("TAG_CHECK"))
			{
				//삭제체크표시.
				list.get(position).setDeleteCheck(!list.get(position).isDeleteCheck());
				view.setSelected(list.get(position).isDeleteCheck());
				
			}
			else if (tag.equals("TAG_DOWNLOAD")) {
				//다운로드.
				if(list.get(position).isDownloadCompleted() == false)
				{
					// Only unfinished items reach this point. The checks then run in order:
					// network state not UNKNOWN, external storage present, enough space. Each
					// failed check shows its own toast or dialog.
					if(AndroidUtil.getNetworkState(context) != NetworkInfo.State.UNKNOWN)
					{ 
						if(DownloadService.isExternalStorage())
						{
							if(DownloadService.checkSdcardSpace())
							{
								// The item is flagged before it is queued and the list is redrawn,
								// so the next getView already sees the flag.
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
						Toast t = Toast.makeText(context, "네트워크가 연결되지 않았습니다.\n네트워크 연결 후 다시 시도해주세요.", Toast.LENGTH_SHORT);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
					}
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
	 * Only stores the flag; rows reflect it the next time getView runs, for example after
	 * notifyDataSetChanged.
	 */
	public void setDeleteMode(boolean isDeleteMode) 
	{
		this.isDeleteMode = isDeleteMode;
	}

}
