/*
 * Binds a list of keyword strings to rows of one shared row layout. The constructor hands the same
 * list reference to ArrayAdapter and keeps it, so the base count and the text read in getView come
 * from one list. Each row gets the shared selector background and its keyword text.
 */
package com.free.cast.listen.one.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elrotec.android.util.LogUtil;
import com.calteto.android.freecast.R;

import java.util.ArrayList;

public class AutoKeywordListAdapter extends ArrayAdapter<String> {

    private Activity context;
    private LayoutInflater inflater;
    private ArrayList<String> list;
    private static final int RESOURCE_ID = R.layout.row_best_keyword_list;

    /**
     * The context must be an Activity because it is cast to one; any other Context throws
     * ClassCastException here.
     */
    public AutoKeywordListAdapter(Context context, ArrayList<String> list) {
        super(context, RESOURCE_ID, list);
        LogUtil.d();
        this.context = (Activity) context;
        this.list = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LogUtil.d("list = " + (list != null ? list.size() : "list is null "));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not used. If the background or
        // text step throws, the catch only logs it and the row is still returned, possibly without
        // text.
        View view = inflater.inflate(RESOURCE_ID, null);
        try {
            view.setBackgroundResource(R.drawable.selector_row_auto_keyword_list_bg);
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
