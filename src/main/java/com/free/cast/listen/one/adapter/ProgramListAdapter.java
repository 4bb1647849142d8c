/*
 * Binds a list of ProgramObject rows into a list view, and reuses row views through a ViewHolder
 * kept in each view's tag. Each row shows the program name, the genre, an optional HTML-coloured
 * update date, a new icon flagged by "Y", and a thumbnail loaded through ImageLoader. A favorites
 * mark appears only when the adapter was built with isShowBookmark set and the row is a favorite.
 * The ArrayList given to the constructor is both the ArrayAdapter's backing data and the list read
 * in getView, so getArrayList hands out that same list.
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

public class ProgramListAdapter extends ArrayAdapter<ProgramObject> implements View.OnClickListener {
    /**
     * Same reference passed to super, so the adapter's count and getView read one list; getView
     * skips binding when it is null.
     */
    private ArrayList<ProgramObject> list;

    private LayoutInflater inflater;

    /**
     * Used both for the superclass constructor and for inflating new rows, so the two always
     * match.
     */
    private static final int RESOURCE_ID = R.layout.row_program_list;

    private static final String TAG_FAVORITES_ACTION = "TAG_FAVORITES_ACTION";

    private Activity context;

    private ImageLoader imageLoader;

    private boolean isShowBookmark;

    public ProgramListAdapter(Context actContext, ArrayList<ProgramObject> arrayList, boolean isShowBookmark) {
        super(actContext, RESOURCE_ID, arrayList);
        LogUtil.d();
        // The Context passed in must be an Activity, or this cast throws ClassCastException and
        // the adapter is never built.
        context = (Activity) actContext;
        list = arrayList;
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.isShowBookmark = isShowBookmark;
        // 이미지 비동기 로딩용
        imageLoader = new ImageLoader(actContext);
        // Placeholder drawable handed to the loader for the thumbnail ImageViews.
        imageLoader.setDefaultImage(R.drawable.row_music_thumbnail_default);

        LogUtil.d("list = " + (list != null ? list.size() : "list is null "));
    }

    public ArrayList<ProgramObject> getArrayList() {
        return list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;
        // A row is inflated and its child views looked up only when there is no recycled view to
        // reuse. The holder is stored in the tag so later reuse skips findViewById.
        if (view == null) {
            // A null parent means the root's layout params from the XML are not applied here.
            view = inflater.inflate(RESOURCE_ID, null);

            viewHolder = new ViewHolder();
            try {
                viewHolder.bgLayout = (RelativeLayout) view.findViewById(R.id.row_program_bg_layout);
                viewHolder.thumbImageView = (ImageView) view.findViewById(R.id.row_program_thumb_imageview);
                viewHolder.titleTextView = (TextView) view.findViewById(R.id.row_program_title_textview);
                viewHolder.subTitleTextView = (TextView) view.findViewById(R.id.row_program_sub_title_textview);
                viewHolder.regDateTextView = (TextView) view.findViewById(R.id.row_program_regdate_textview);
                viewHolder.upIconImageView = (ImageView) view.findViewById(R.id.row_program_up_icon_imageview);
                viewHolder.favoritesImageView = (ImageView) view.findViewById(R.id.row_program_bookmark_check_imagebutton);

                view.setTag(viewHolder);

            } catch (Exception e) {
                LogUtil.e(e);
            }
        } else {
            // Recycled views carry the holder stored when they were first inflated.
            viewHolder = (ViewHolder) view.getTag();
        }

        if (list != null) {
            ProgramObject obj = list.get(position);
            if (obj != null)
                try {
                    // Alternating backgrounds: even positions (0, 2, 4) get bg_0 and odd positions
                    // get bg_1. It is set on every bind because a recycled row may come from a
                    // position of the other parity.
                    viewHolder.bgLayout.setBackgroundResource(position % 2 == 0 ? R.drawable.selector_row_program_bg_0 : R.drawable.selector_row_program_bg_1);
                    viewHolder.titleTextView.setText(obj.getProgramName());
                    viewHolder.titleTextView.setTextColor(Color.parseColor("#050505"));
                    viewHolder.subTitleTextView.setText(obj.getGenreName());
                    viewHolder.subTitleTextView.setTextColor(Color.parseColor("#717171"));

                    // Each optional view gets its visibility set in both branches, since a
                    // recycled row keeps whatever state its previous position left behind.
                    if (obj.getProgramUpdateDate() != null) {
                        viewHolder.regDateTextView.setVisibility(View.VISIBLE);
                        viewHolder.regDateTextView.setText(getRegDateDefaultHtmlFormat(obj.getProgramUpdateDate()));
                    } else {
                        viewHolder.regDateTextView.setVisibility(View.GONE);
                    }

                    if (obj.getNewIcon() != null) {
                        // Case-insensitive, so "y" or "Y" shows the icon and any other value hides
                        // it.
                        viewHolder.upIconImageView.setVisibility(obj.getNewIcon().equalsIgnoreCase("Y") ? View.VISIBLE : View.GONE);
                    } else {
                        viewHolder.upIconImageView.setVisibility(View.GONE);
                    }

                    // The tag is set to this row's thumbnail URL before the load starts, so it
                    // names the image the row currently wants, even after recycling.
                    viewHolder.thumbImageView.setTag(obj.getProgramThumb());
                    imageLoader.displayImage(obj.getProgramThumb(), viewHolder.thumbImageView);

                    // The mark shows only when both the adapter flag and the row's favorite state
                    // are true; every other case hides it.
                    if (isShowBookmark) {
                        LogUtil.d("position = " + position + ", obj.isFavorites()  = " + obj.isFavorites());
                        if (obj.isFavorites()) {
                            viewHolder.favoritesImageView.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.favoritesImageView.setVisibility(View.GONE);
                        }
                    } else {
                        viewHolder.favoritesImageView.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    LogUtil.e(e);
                }
        }

        return view;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public void onClick(View view) {
    }

    public static class ViewHolder {
        RelativeLayout bgLayout;
        ImageView thumbImageView;
        TextView titleTextView;
        TextView subTitleTextView;
        TextView regDateTextView;
        ImageView upIconImageView;
        ImageView favoritesImageView;
    }

    /**
     * Builds two font spans, a grey label (the same #717171 as the subtitle) followed by the date
     * in orange, and parses them with Html.fromHtml. The date is inserted as-is into the markup.
     */
    private Spanned getRegDateDefaultHtmlFormat(String date) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<font color=#717171>");
        buffer.append("최근등록일: ");
        buffer.append("</font>");
        buffer.append("<font color=#f76205>");
        buffer.append(date);
        buffer.append("</font>");
        return Html.fromHtml(buffer.toString());
    }

    /**
     * Same markup as the default format, but with both the label and the date in white.
     */
    private Spanned getRegDateSelectedHtmlFormat(String date) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<font color=#ffffff>");
        buffer.append("최근등록일: ");
        buffer.append("</font>");
        buffer.append("<font color=#ffffff>");
        buffer.append(date);
        buffer.append("</font>");
        return Html.fromHtml(buffer.toString());
    }
}
