/*
 * Binds genres to rows with alternating backgrounds, the genre name, an "up" icon shown only for a
 * "Y" flag and an image fetched by ImageLoader from the genre's image URL. Rows are recycled
 * through a ViewHolder kept in each row's tag. The constructor casts its Context to Activity, so
 * it needs an Activity.
 */
package com.free.cast.listen.one.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.free.cast.listen.one.object.GenreObject;
import com.elrotec.android.util.ImageLoader;
import com.elrotec.android.util.LogUtil;
import com.calteto.android.freecast.R;

import java.util.ArrayList;

public class GenreListAdapter extends ArrayAdapter<GenreObject> {
    
    private final static int RESOURCE_ID = R.layout.row_genre_list;
    
    /** 장르 관련 전역 필드 */
    private Activity context;
    private ArrayList<GenreObject> list;
    private LayoutInflater inflater;
    
    private ImageLoader imageLoader;

    public GenreListAdapter(Context context, ArrayList<GenreObject> list) {
        super(context, RESOURCE_ID, list);
        LogUtil.d(); 
        
        // A non-Activity Context throws ClassCastException here.
        this.context = (Activity) context;
        this.list = list;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LogUtil.d("list = " + (list != null ? list.size() : "list is null "));
        
        this.imageLoader = new ImageLoader(context);
        this.imageLoader.setDefaultImage(R.drawable.row_music_thumbnail_default);
        LogUtil.d("list = " + (list != null ? list.size() : "list is null "));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every bind is logged, including whether a recycled view was passed in.
        LogUtil.d("position = " + position + ", convertView " + convertView + ", parent = " + parent);
        
        ViewHolder holder = null;
        
        // 2) view holder setting
        if (convertView == null) {
            convertView = inflater.inflate(RESOURCE_ID, null);
            holder = new ViewHolder();
            
            try {
                holder.bgLayout = (LinearLayout) convertView.findViewById(R.id.row_genre_bg_layout);
                holder.thumbImageView = (ImageView) convertView.findViewById(R.id.row_genre_thumb_imageview);
                holder.titleTextView = (TextView) convertView.findViewById(R.id.row_genre_title_textview);
                holder.upImageView = (ImageView) convertView.findViewById(R.id.row_genre_up_icon_imageview);
                // The stored holder lets a recycled row skip the findViewById lookups in the else
                // branch.
                convertView.setTag(holder);   
            } catch (Exception e) {
               LogUtil.e(e.toString()); 
            }
            
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // 3) validation
        if (list != null) {
            // The position indexes the list directly; a null list or null item leaves the row
            // unfilled.
            GenreObject data = list.get(position);

            // 4) design setting
            // 방어 로직 
            if (data != null) {
                try {    
                    
                    // Even positions get bg_1 and odd positions get bg_2, so the first row
                    // (position 0) uses bg_1.
                    holder.bgLayout.setBackgroundResource(  (position % 2 == 0) ? 
                                                                R.drawable.row_genre_list_bg_1 : 
                                                                R.drawable.row_genre_list_bg_2);
                    holder.titleTextView.setText(data.getGenreName());
                    
                    // Only "Y", in any letter case, shows the up icon; any other value, null too,
                    // hides it.
                    if("Y".equalsIgnoreCase(data.getNewIcon())) {
                        holder.upImageView.setVisibility(View.VISIBLE);
                        holder.upImageView.setImageResource(R.drawable.icn_up);
                    } else {
                        holder.upImageView.setVisibility(View.GONE);
                    }
                    // 이미지뷰 테그 처리 
                    holder.thumbImageView.setTag(data.getGenreImageUrl());
                    // 이미지 로딩 
                    this.imageLoader.displayImage(data.getGenreImageUrl(), holder.thumbImageView);
                } catch(Exception e) {
                    // A failure while binding is logged, and the row keeps whatever was set before
                    // it.
                    LogUtil.e(e.toString());
                }
            }
        }
        return convertView;
    }

    @Override
    public int getCount() {
        // The count comes from ArrayAdapter, which uses the same list given to the constructor.
        return super.getCount();
    }
    
    public static class ViewHolder {
        LinearLayout bgLayout; // 전체 레이아웃 
        ImageView thumbImageView; // 이미지 
        TextView titleTextView;
        ImageView upImageView; // UP 이미지
    }
    
    /**
     * Puts a bullet before the name and wraps the name in a font tag, then parses the result with
     * Html.fromHtml. The name is appended unescaped, so markup in it is parsed too.
     */
    private Spanned getGenreNameHtmlFormat(String genreName) {
        StringBuffer sb = new StringBuffer();
        sb.append("• ");
        sb.append("<font color=#000000>");
        sb.append(genreName);
        sb.append("</font>");
        
        return Html.fromHtml(sb.toString());
    }
}
