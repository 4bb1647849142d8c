/*
 * Shows the genre list in GenreActivity. Building the view immediately fetches the genre JSON.
 * netResList then parses it with Gson into GenreObjects and binds a GenreListAdapter over its
 * list, and a row tap hands that genre's name and id back to the activity. The list loads once per
 * view, with no paging or refresh.
 */
package com.free.cast.listen.one.view;

import android.content.Context;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.free.cast.listen.one.GenreActivity;
import com.free.cast.listen.one.adapter.GenreListAdapter;
import com.free.cast.listen.one.object.GenreObject;
import com.free.cast.listen.one.object.GenreObjects;
import com.google.gson.Gson;
import com.elrotec.android.ui.LoadingDialog;
import com.elrotec.android.util.AndroidUtil;
import com.elrotec.android.util.LogUtil;
import com.calteto.android.freecast.R;

import java.io.IOException;

import org.json.JSONObject;

public class GenreListView extends LinearLayout implements AdapterView.OnItemClickListener {
    private AQuery aQuery;

    private ListView listView;
    /**
     * Host activity, cast from the Context in init, so this view works only inside GenreActivity.
     */
    private GenreActivity genreActivity;
    private GenreListAdapter listAdapter;
    /**
     * Parsed response, null until the first response succeeds. Its list is the one the adapter
     * shows, so click positions index it directly.
     */
    private GenreObjects genreObjects;

    public GenreListView(Context context) {
        super(context);
        init(context);
    }

    public GenreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Inflates the layout, hooks up item clicks and starts the request; any exception is only
     * logged.
     */
    private void init(Context context) {
        try {
            LogUtil.d("context = " + context);
            genreActivity = (GenreActivity) context;
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.view_genre_list, this);
            aQuery = new AQuery(this);

            listView = (ListView) v.findViewById(R.id.genre_listview);
            listView.setOnItemClickListener(this);
            LogUtil.d("listView = " + listView);

            netReqList();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * ListView item click callback
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        LogUtil.d("adapterView = " + adapterView + ", view = " + view + ", position = " + position
                + ", id = " + id);
        // The row position matches the list index because the adapter was built over this same
        // list.
        GenreObject object = genreObjects.getArrayList().get(position);

        listAdapter.notifyDataSetChanged();
        LogUtil.d("selected title = " + object.getGenreName());
        LogUtil.d("selected id = " + object.getGenreId());

        genreActivity.setGenreProgramListView(object.getGenreName(), object.getGenreId());
    }

    /**
     * Network request
     */
    private void netReqList() {
        // Skips the request and shows a toast when the network state is UNKNOWN. AQuery passes the
        // result to the public netResList on this object by name, so that method's name and
        // signature must stay.
        try {
            if (AndroidUtil.getNetworkState(genreActivity) != NetworkInfo.State.UNKNOWN) {
                LoadingDialog.show(genreActivity, true);
                String url = genreActivity.getString(R.string.api_genre_json);
                LogUtil.d("genre url = " + url);
                aQuery.ajax(url, JSONObject.class, this, "netResList");
            } else {
                Toast.makeText(genreActivity, genreActivity.getString(R.string.network_unknown),
                        Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            LogUtil.e(e);
            Toast.makeText(genreActivity, genreActivity.getString(R.string.network_error),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Network resource handler
     * @param url
     * @param json
     * @param status
     */
    public void netResList(String url, JSONObject json, AjaxStatus status) {
        // A non-200 status is thrown so the catch shows the error toast; the loading dialog is
        // hidden in finally on every path.
        try {
            LogUtil.d("url = " + url + "\njson = " + json);
            LogUtil.d(status);
            if (status.getCode() != 200)
                throw new IOException("status code = " + status.getCode());

            Gson gson = new Gson();
            genreObjects = gson.fromJson(json.toString(), GenreObjects.class);
            LogUtil.d("genreObjects = " + genreObjects);
            listAdapter = new GenreListAdapter(genreActivity, genreObjects.getArrayList());
            listView.setAdapter(listAdapter);
            listAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            LogUtil.e(e);
            Toast.makeText(genreActivity, genreActivity.getString(R.string.network_error),
                    Toast.LENGTH_LONG).show();
        } finally {
            LoadingDialog.hide();
        }
    }
}
