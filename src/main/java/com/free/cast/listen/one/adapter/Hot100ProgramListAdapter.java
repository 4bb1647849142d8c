/*
 * Binds a ranked list of program objects to recycled list rows. getView inflates a row only when
 * no recycled view is passed in, caches its child views in a ViewHolder stored as the row's tag,
 * then fills the row. The filled values are a rank taken from the position, an alternating
 * background, the title and genre, an HTML-styled update date, a thumbnail through a shared
 * ImageLoader, a ranking-change badge picked by status code, and a favourite marker. Both the
 * lookup phase and the binding phase catch and log exceptions, so a row that fails part-way is
 * still returned.
 */
package com.free.cast.listen.one.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.free.cast.listen.one.object.ProgramObject;
import com.elrotec.android.util.ImageLoader;
import com.elrotec.android.util.LogUtil;
import com.calteto.android.freecast.R;

import java.util.ArrayList;

public class Hot100ProgramListAdapter extends ArrayAdapter<ProgramObject> implements View.OnClickListener {

	private Activity context;
	private ArrayList<ProgramObject> list;
	private LayoutInflater inflater;
	/**
	 * The same layout id is given to the superclass and inflated in getView, so both agree on the
	 * row layout.
	 */
	private static final int RESOURCE_ID = R.layout.row_hot100_program_list;
	private ImageLoader imageLoader;
	private static final String TAG_FAVORITES_ACTION = "TAG_FAVORITES_ACTION";

	public static class ViewHolder {
		public RelativeLayout bgLayout;
		public TextView rankTextView;
		public ImageView thumbImageView;
		public TextView titleTextView;
		public TextView subTitleTextView;
		public TextView regDateTextView;
		public ImageView upIconImageView;
		public ImageView statusImageView;
		public TextView fluctuationTextView;
		
		public ImageView favoritesImageView;
	}

	/**
	 * The context is cast to Activity, so passing any other Context fails here. The list is the
	 * same reference handed to the superclass, so getView and getCount read the same data.
	 */
	public Hot100ProgramListAdapter(Context context, ArrayList<ProgramObject> list) {
		super(context, RESOURCE_ID, list);
		LogUtil.d();

		this.context = (Activity) context;
		this.list = list;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// One loader per adapter serves every row's thumbnail, with a default drawable configured
		// up front.
		imageLoader = new ImageLoader(context);
		imageLoader.setDefaultImage(R.drawable.row_music_thumbnail_default);

		LogUtil.d("list = " + ((this.list != null) ? this.list.size() : "list is null "));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A non-null convertView is a recycled row whose ViewHolder is already in its tag, so no
		// inflation or lookups are repeated.
		View row = convertView;
		ViewHolder holder;
		if (convertView == null) {
			row = inflater.inflate(RESOURCE_ID, null);
			holder = new ViewHolder();
			try {
				holder.bgLayout = (RelativeLayout) row.findViewById(R.id.row_hot100_bg_layout);
				holder.rankTextView = (TextView) row.findViewById(R.id.row_hot100_lank_textview);
				holder.thumbImageView = (ImageView) row.findViewById(R.id.row_hot100_thumb_imageview);
				holder.titleTextView = (TextView) row.findViewById(R.id.row_hot100_title_textview);
				holder.subTitleTextView = (TextView) row.findViewById(R.id.row_hot100_sub_title_textview);
				holder.regDateTextView = (TextView) row.findViewById(R.id.row_hot100_regdate_textview);
				holder.upIconImageView = (ImageView) row.findViewById(R.id.row_hot100_up_icon_imageview);
				holder.statusImageView = (ImageView) row.findViewById(R.id.row_hot100_status_imageview);
				holder.fluctuationTextView = (TextView) row.findViewById(R.id.row_hot100_fluctuation_textview);
				holder.favoritesImageView = (ImageView) row.findViewById(R.id.row_hot100_bookmark_check_imagebutton);
				
				// The holder is attached only after every lookup succeeded; if a lookup throws,
				// the row is returned without a tag.
				row.setTag(holder);
			} catch (Exception e) {
				LogUtil.e(e.toString());
			}
		}else{
			holder = (ViewHolder) row.getTag();
		}

		if (this.list != null) {
			final ProgramObject dataObject = this.list.get(position);
			if (dataObject != null) {
				try {
					// Background alternates by position parity. For example, position 3 gets bg_1
					// and shows rank "4".
					holder.bgLayout.setBackgroundResource(position % 2 == 0 ? R.drawable.selector_row_program_bg_0 : R.drawable.selector_row_program_bg_1);
					// The rank comes from the list position and not from the data object, so the
					// list's order is the ranking.
					holder.rankTextView.setText(String.valueOf(position +1));
					holder.rankTextView.setTextColor(Color.parseColor("#7341f6"));
					holder.titleTextView.setText(dataObject.getProgramName());
					holder.titleTextView.setTextColor(Color.parseColor("#050505"));
					holder.subTitleTextView.setText(dataObject.getGenreName());
					holder.subTitleTextView.setTextColor(Color.parseColor("#717171"));
					holder.regDateTextView.setText(getRegDateDefaultHtmlFormat(dataObject.getProgramUpdateDate()));
					// Only "Y", in any letter case, shows the up badge. Every other value, null
					// too, hides it.
					holder.upIconImageView.setVisibility("Y".equalsIgnoreCase(dataObject.getNewIcon()) ? View.VISIBLE : View.GONE);
					holder.thumbImageView.setTag(dataObject.getProgramThumb());
					imageLoader.displayImage(dataObject.getProgramThumb(), holder.thumbImageView);
					
					
					
					// Both badge views are first made visible because a recycled row may carry a
					// GONE state from the item it showed before. A null status hides both views.
					// "U" and "D" show an arrow and the fluctuation text in their own colours. "K"
					// and "N" hide the text and show the maintain or new icon. Any other code
					// keeps the image and text this view last held.
					String status = dataObject.getStatus();
					holder.statusImageView.setVisibility(View.VISIBLE);
					holder.fluctuationTextView.setVisibility(View.VISIBLE);
					if(status == null){
						holder.fluctuationTextView.setVisibility(View.GONE);
						holder.statusImageView.setVisibility(View.GONE);
					}else if(status.equalsIgnoreCase("U")){
						holder.statusImageView.setImageResource(R.drawable.icn_ranking_up);
						holder.fluctuationTextView.setTextColor(Color.parseColor("#fe6427"));
						holder.fluctuationTextView.setText(dataObject.getFluctuation());
					}else if(status.equalsIgnoreCase("D")){
						holder.fluctuationTextView.setTextColor(Color.parseColor("#66646e"));
						holder.statusImageView.setImageResource(R.drawable.icn_ranking_down);
						holder.fluctuationTextView.setText(dataObject.getFluctuation());
					}else if(status.equalsIgnoreCase("K")){
						holder.fluctuationTextView.setVisibility(View.GONE);
						holder.statusImageView.setImageResource(R.drawable.icn_ranking_maintain);
					}else if(status.equalsIgnoreCase("N")){
						holder.fluctuationTextView.setVisibility(View.GONE);
						holder.statusImageView.setImageResource(R.drawable.icn_new);
					}
					
					// The marker must be set both ways because recycled rows keep the previous
					// item's visibility.
					if(dataObject.isFavorites()){
						holder.favoritesImageView.setVisibility(View.VISIBLE);
					}else{
						holder.favoritesImageView.setVisibility(View.GONE);
					}
					
					
				} catch (Exception e) {
					LogUtil.e(e.toString());
				}

			}
		}

		return row;
	}

	/**
	 * Delegates to the superclass, so the count is the size of the list passed to the constructor.
	 */
	@Override
	public int getCount() {
		return super.getCount();
	}

	/**
	 * Logs each queried position and otherwise keeps the superclass answer.
	 */
	@Override
	public boolean isEnabled(int position) {
	    LogUtil.d("position = " + position);
	    return super.isEnabled(position);
	}

	/**
	 * The tag is cast to String, so a view tagged with anything else throws ClassCastException,
	 * which is caught and logged, as is a null view.
	 */
	@Override
	public void onClick(View view) {
		try {
			LogUtil.d("view = " + view + "view.getTag() = " + (view != null ? view.getTag() : null));

			String tagString = (String) view.getTag();
		} catch (Exception e) {
			LogUtil.e(e);
		}

	}
	
	/**
	 * Builds a grey label span followed by an orange date span and parses them with Html.fromHtml.
	 * A null regDate is appended as the text "null", and any markup inside regDate is parsed as
	 * HTML.
	 */
	private Spanned getRegDateDefaultHtmlFormat(String regDate) {

		StringBuffer sb = new StringBuffer();
		sb.append("<font color=#717171>");
		sb.append("최근등록일: ");
		sb.append("</font>");
		sb.append("<font color=#f76205>");
		sb.append(regDate);
		sb.append("</font>");

		return Html.fromHtml(sb.toString());
	}
	
	/**
	 * Same two-span layout as the default format, but both spans are white.
	 */
	private Spanned getRegDateSelectedHtmlFormat(String regDate) {

		StringBuffer sb = new StringBuffer();
		sb.append("<font color=#ffffff>");
		sb.append("최근등록일: ");
		sb.append("</font>");
		sb.append("<font color=#ffffff>");
		sb.append(regDate);
		sb.append("</font>");

		return Html.fromHtml(sb.toString());
	}

}
