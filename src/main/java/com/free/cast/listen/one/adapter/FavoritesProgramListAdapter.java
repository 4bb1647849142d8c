/*
 * Binds favorite programs to rows showing name, genre, an optional last-update date, an "up" icon
 * and a thumbnail. Each row also has a delete button whose plain tag marks the action and whose
 * keyed tag holds its row position. On a click, onClick reads both tags, removes the favorite from
 * storage by program id and then from the in-memory list, and refreshes the rows. The constructor
 * requires an Activity context because it casts to Activity.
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
import android.widget.TextView;

import com.free.cast.listen.one.object.ProgramObject;
import com.free.cast.listen.one.object.util.FavoritesArrayListUtil;
import com.elrotec.android.util.ImageLoader;
import com.elrotec.android.util.LogUtil;
import com.calteto.android.freecast.R;

import java.util.ArrayList;

/**
 * Lists favorite programs. The adapter is itself the click handler for every row's delete button,
 * and it tells its listener when the last row is removed.
 */
public class FavoritesProgramListAdapter extends ArrayAdapter<ProgramObject> implements View.OnClickListener {
    
    private final static int RESOURCE_ID = R.layout.row_program_list;
    
    /**
     * This tag value tells onClick that the clicked view is a delete button. All delete buttons
     * share this one listener.
     */
    private static final String TAG_DELETE_ACTION = "TAG_DELETE_ACTION";

    /**
     * The constructor casts the given Context to Activity, so any other Context type throws
     * ClassCastException at construction.
     */
    private Activity  context;
    private ArrayList<ProgramObject> list;
    private LayoutInflater inflater;
    
    private ImageLoader imageLoader;
    
    /**
     * The listener stays null unless the Activity implements the interface or the setter is
     * called. onClick checks for null before calling it.
     */
    FavoritesProgramListAdapterListener listener;
    
    public FavoritesProgramListAdapter(Context context, ArrayList<ProgramObject> list) {
        super(context, RESOURCE_ID, list);
        LogUtil.d(); 
        
        this.context = (Activity) context;
        this.list = list;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = new ImageLoader(context);
        this.imageLoader.setDefaultImage(R.drawable.row_music_thumbnail_default);
        LogUtil.d("list = " + (list != null ? list.size() : "list is null "));
        
        // The empty-list callback is wired here when the Activity implements the listener
        // interface, or later through setFavoritesProgramListAdapterListener.
        if(this.context instanceof FavoritesProgramListAdapterListener) {
            this.listener = (FavoritesProgramListAdapterListener) this.context;
        } 
    }
    
    public void setFavoritesProgramListAdapterListener(FavoritesProgramListAdapterListener listener) {
        this.listener = listener;
    }
    
    public ArrayList<ProgramObject> getArrayList() {
        // Returns the same list that onClick removes from, not a copy.
        return this.list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        
        // 2) view holder setting
        if (convertView == null) {
            convertView = inflater.inflate(RESOURCE_ID, null);
            holder = new ViewHolder();
            
            try {
                holder.thumbImageView = (ImageView) convertView.findViewById(R.id.row_program_thumb_imageview);
                holder.titleTextView = (TextView) convertView.findViewById(R.id.row_program_title_textview);
                holder.subTitleTextView = (TextView) convertView.findViewById(R.id.row_program_sub_title_textview);
                holder.regDateTextView = (TextView) convertView.findViewById(R.id.row_program_regdate_textview);
                holder.upIconImageView = (ImageView) convertView.findViewById(R.id.row_program_up_icon_imageview);
                holder.deleteImageView = (ImageView) convertView.findViewById(R.id.row_program_bookmark_check_imagebutton);
                // The holder is kept in the row's tag so a recycled row skips the view lookups.
                convertView.setTag(holder);   
            } catch (Exception e) {
               LogUtil.e(e.toString()); 
            }
            
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // 3) validation
        if (this.list != null) {
            ProgramObject data = this.list.get(position);

            // 4) design setting
            // 방어 로직 
            if (data != null) {
                try {       
                    holder.titleTextView.setText(data.getProgramName());
                    holder.titleTextView.setTextColor(Color.parseColor("#050505"));
                    holder.subTitleTextView.setText(data.getGenreName());
                    holder.subTitleTextView.setTextColor(Color.parseColor("#717171"));
                    // Both branches set visibility, so a recycled row never keeps the previous
                    // row's date.
                    if(data.getProgramUpdateDate() != null) {
                        holder.regDateTextView.setVisibility(View.VISIBLE);
                        holder.regDateTextView.setText(getRegDateDefaultHtmlFormat(data.getProgramUpdateDate()));    
                    } else {
                        holder.regDateTextView.setVisibility(View.GONE);
                    }
                    if(data.getNewIcon() != null) {
                        // Only "Y", in any letter case, shows the icon. Any other value or null
                        // hides it.
                        holder.upIconImageView.setVisibility((data.getNewIcon().equalsIgnoreCase("Y") ? View.VISIBLE : View.GONE));   
                    } else {
                        holder.upIconImageView.setVisibility(View.GONE);
                    }

                    holder.thumbImageView.setTag(data.getProgramThumb());
                    this.imageLoader.displayImage(data.getProgramThumb(), holder.thumbImageView);
                    
                    holder.deleteImageView.setVisibility(View.VISIBLE);
                    // The button gets the adapter itself as its listener. The plain tag marks the
                    // action, and the keyed tag stores the position as a string for onClick to
                    // parse.
                    holder.deleteImageView.setOnClickListener(this);
                    holder.deleteImageView.setTag(TAG_DELETE_ACTION);
                    holder.deleteImageView.setTag(R.string.tag_position_key, String.valueOf(position));
                    holder.deleteImageView.setImageResource(R.drawable.subscribe_icon);
                } catch(Exception e) {
                    LogUtil.e(e.toString());
                }
            }
        }
        return convertView;
    }
    
    @Override
    public int getCount() {
        // ArrayAdapter holds the list reference passed to its constructor, so rows removed in
        // onClick lower this count.
        return super.getCount();
    }
    
    public static class ViewHolder {
        ImageView thumbImageView; // 프로그램 썸네일 
        TextView titleTextView; // 프로그램 타이틀 
        TextView subTitleTextView; // 프로그램 부제목
        TextView regDateTextView; // 마지막 업데이트 날짜 
        ImageView upIconImageView; // 최신 방송에서만 나오는 UP 아이콘 
        ImageView deleteImageView;
    }
    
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
     * Same layout as the default date format, but both the label and the date are in a single font
     * color.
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

    @Override
    public void onClick(View v) {
        LogUtil.d("view = " + v + "view.getTag() = " + (v != null ? v.getTag() : null));
        try {
            // A tag that is not a String throws ClassCastException here. The catch at the end logs
            // it.
            String tag = (String) v.getTag();
            if (tag != null) {

                if (tag.equals(TAG_DELETE_ACTION)) {
                    LogUtil.d("favorites delete image click");
                    LogUtil.d("v.tag position = " + v.getTag(R.string.tag_position_key));
                    // The position comes back from the keyed tag as a string; the third row stores
                    // "2" and parses to 2.
                    int position = Integer.parseInt((String) v.getTag(R.string.tag_position_key));
                    LogUtil.d("list.get(" + position + ").isFavorites() = "
                            + this.list.get(position).isFavorites());
                    
                    // The stored favorite is removed first. Reading getProgramId needs the item
                    // still at this index, and the next line removes it.
                    FavoritesArrayListUtil.removeData(context, this.list.get(position).getProgramId());
                    // remove(int) shifts later items down by one. The refresh rebinds them, so
                    // their buttons get their new positions.
                    this.list.remove(position);
                    notifyDataSetChanged();
                    notifyDataSetChanged();
                    // The listener fires when the list becomes empty, and only if a listener was
                    // set.
                    if (this.list.size() == 0 && this.listener != null)
                        listener.onClearProgramList();
                }
            }
        } catch (Exception e) {
            // Any failure in the delete path is logged, and the row and stored favorite may then
            // be left as they were.
            LogUtil.e(e);
        }
        
    }
    
    public interface FavoritesProgramListAdapterListener {
        /**
         * 더이상 리스트가 없을때 호출 
         */
        public void onClearProgramList();
    }

}
