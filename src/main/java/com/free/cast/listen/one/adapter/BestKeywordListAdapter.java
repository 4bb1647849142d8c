/*
 * Binds keyword strings to rows of a shared row layout and stripes them by position. Each getView
 * call inflates a new row, colours it by the parity of its position and sets its text from the
 * list passed to the constructor. The base ArrayAdapter counts that same list.
 */
package com.free.cast.listen.one.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elrotec.android.util.LogUtil;
import com.calteto.android.freecast.R;

import java.util.ArrayList;

public class BestKeywordListAdapter extends ArrayAdapter<String> {

    private Activity context;
    private LayoutInflater inflater;
    private ArrayList<String> list;
    private static final int RESOURCE_ID = R.layout.row_best_keyword_list;

    /**
     * The context must be an Activity because it is cast; any other Context throws
     * ClassCastException.
     */
    public BestKeywordListAdapter(Context context, ArrayList<String> list) {
        super(context, RESOURCE_ID, list);
        LogUtil.d();
        this.context = (Activity) context;
        this.list = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LogUtil.d("list = " + (list != null ? list.size() : "list is null "));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = inflater.inflate(RESOURCE_ID, null);
        try {
            // Even positions (0, 2, 4) get "#ffffff" and odd ones get "#f0f0f0", so neighbouring
            // rows alternate; for example, position 5 gives 5 % 2 = 1 and takes the second colour.
            if (position % 2 == 0) {
                view.setBackgroundColor(Color.parseColor("#ffffff"));
            } else {
                view.setBackgroundColor(Color.parseColor("#f0f0f0"));
            }
            TextView keywordTextView = (TextView) view.findViewById(R.id.row_keyword_textview);
            keywordTextView.setText(list.get(position));
        } catch (Exception e) {
            LogUtil.e(e.toString());
        }
        return view;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }
}
