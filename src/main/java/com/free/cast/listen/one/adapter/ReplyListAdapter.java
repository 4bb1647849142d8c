/*
 * Shows reply rows and lets the owner of a reply delete it after confirming. getView inflates a
 * fresh row on every call and fills in the nick name, date and comment. It shows the delete icon
 * only when the owner flag is "Y" and tags that icon with its row position as a string. The
 * adapter itself is the icon's click listener: onClick reads the tag back and asks for
 * confirmation. It then sends the program id, the comment id and the stored member id to the
 * delete API, and on a "Y" RESULT removes the reply from the shared list and refreshes the view.
 */
package com.free.cast.listen.one.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.free.cast.listen.one.CastActivity;
import com.free.cast.listen.one.object.ReplyObject;
import com.free.cast.listen.one.view.CastActivityReplyTabView;
import com.elrotec.android.util.LogUtil;
import com.calteto.android.freecast.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ReplyListAdapter extends ArrayAdapter<ReplyObject> implements View.OnClickListener {
    private ArrayList<ReplyObject> list;

    private LayoutInflater inflater;

    private static final int RESOURCE_ID = R.layout.row_reply_list;

    private Activity context;

    public ReplyListAdapter(Context actContext, ArrayList<ReplyObject> arrayList) {
        super(actContext, RESOURCE_ID, arrayList);
        LogUtil.d();
        context = (Activity) actContext;
        list = arrayList;
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LogUtil.d("list = " + (list != null ? list.size() : "list is null "));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Ignores convertView and inflates a new row each time, so every row gets its own tag and
        // listener set below.
        View view = inflater.inflate(RESOURCE_ID, null);
        try {
            TextView nameTextView = (TextView) view.findViewById(R.id.row_reply_nick_name_textview);
            TextView dateTextView = (TextView) view.findViewById(R.id.row_reply_date_textview);
            TextView replyTextView = (TextView) view.findViewById(R.id.row_reply_textview);
            ImageView deleteImageView = (ImageView) view.findViewById(R.id.row_reply_delete_imageview);

            // A null list or a bad position throws here; the exception is caught below and the
            // blank inflated row is still returned.
            ReplyObject obj = list.get(position);

            view.setBackgroundResource(R.drawable.selector_row_cast_bg);
            nameTextView.setText(obj.getNickName());
            dateTextView.setText(obj.getRegDate());
            replyTextView.setText(obj.getComment());

            // Null-checked first, so a missing owner flag hides the delete icon instead of
            // throwing.
            if (obj.getOwnerYn() != null && obj.getOwnerYn().equalsIgnoreCase("Y")) {
                deleteImageView.setVisibility(View.VISIBLE);
            } else {
                deleteImageView.setVisibility(View.GONE);
            }
            // Stored as a String because onClick reads it back with Integer.parseInt; for example,
            // row 3 is tagged "3".
            deleteImageView.setTag(String.valueOf(position));
            deleteImageView.setOnClickListener(this);

        } catch (Exception e) {
            LogUtil.e(e.toString());
        }

        return view;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public void onClick(View view) {
        try {
            // The index picks the reply when the icon is clicked; after the server replies that
            // reply itself is removed, wherever it has moved in the list by then.
            final int index = Integer.parseInt((String) view.getTag());
            LogUtil.d("index = " + index);

            final ReplyObject data = list.get(index);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("댓글을 삭제하시겠습니까?");
            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The member id comes from the app's private preferences and falls back to
                        // an empty string when none was saved; that value is still sent.
                        String memberIdx = context.getSharedPreferences(CastActivityReplyTabView.PREFERENCE_NAME_REPLY, Activity.MODE_PRIVATE).getString(CastActivityReplyTabView.PREFERENCE_NAME_MEMBER_IDX, "");
                        Map<String, Object> params = new HashMap<String, Object>();
                        // Relies on the static CastActivity.instance being set; if it is null, the
                        // NullPointerException is caught below and nothing is sent.
                        params.put("p_idx", CastActivity.instance.getProgramObject().getProgramId());
                        params.put("com_idx", data.getComIdx());
                        params.put("member_idx", memberIdx);

                        String url = context.getString(R.string.api_comment_list_delete_json);
                        AQuery aq = new AQuery(context);
                        aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                            @Override
                            public void callback(String url, JSONObject obj, AjaxStatus status) {
                                try {
                                    LogUtil.d("url = " + url + "\njson = " + obj);
                                    LogUtil.d(status);

                                    // If the request failed, obj is null and this throws; a
                                    // missing RESULT key also throws. Either way the catch shows
                                    // the failure toast.
                                    String resultFlag = obj.getString("RESULT");

                                    // Only the exact, case-sensitive "Y" counts as success, unlike
                                    // the case-insensitive owner check in getView.
                                    if (!resultFlag.equals("Y")) {
                                        throw new IOException("삭제 실패 ");
                                    }

                                    // Removes by object rather than by the saved index, then
                                    // notifyDataSetChanged redraws the rows with their new
                                    // positions.
                                    list.remove(data);
                                    notifyDataSetChanged();
                                } catch (Exception e) {
                                    LogUtil.e(e);
                                    Toast.makeText(context, "댓글 삭제에 실패 하였습니다.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } catch (Throwable e) {
                        LogUtil.e(e);
                    }
                }
            });

            // A null listener means cancel just dismisses the dialog.
            builder.setNegativeButton("취소", null);

            builder.show();

        } catch (Throwable e) {
            LogUtil.e(e);
        }
    }

}
