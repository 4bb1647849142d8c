/*
 * Shows a program's reply tab inside CastActivity: a paged list of replies plus a write panel
 * where the user registers a nickname and posts a reply. The nickname and member index are kept in
 * private SharedPreferences and mirrored in two fields. checkNickName loads them, the nickname
 * save stores them once the server accepts, and posting a reply needs both. Replies load through
 * netReqList, whose AQuery response lands in netResList; page 1 replaces the list and adapter, and
 * later pages append to it. onScroll asks for the next page when the list end is visible, and
 * isListScrollReq keeps that to one request at a time.
 */
package com.free.cast.listen.one.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.free.cast.listen.one.AppApplication;
import com.free.cast.listen.one.CastActivity;
import com.free.cast.listen.one.adapter.ReplyListAdapter;
import com.free.cast.listen.one.object.ReplyObjects;
import com.google.gson.Gson;
import com.elrotec.android.ui.LoadingDialog;
import com.elrotec.android.util.AndroidUtil;
import com.elrotec.android.util.LogUtil;
import com.calteto.android.freecast.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CastActivityReplyTabView extends LinearLayout implements View.OnClickListener,
        AbsListView.OnScrollListener, View.OnTouchListener, View.OnFocusChangeListener {
    /**
     * Name of the private preferences file that holds the reply identity; the two keys below store
     * the nickname and the server-issued member index as strings.
     */
    public static final String PREFERENCE_NAME_REPLY = "PREFERENCE_NAME_REPLY";
    public static final String PREFERENCE_NAME_NICK_NAME = "PREFERENCE_NAME_NICK_NAME";
    public static final String PREFERENCE_NAME_MEMBER_IDX = "PREFERENCE_NAME_MEMBER_IDX";
    /**
     * Shared AQuery bound to this view, used by the nickname and reply posts; netReqList builds
     * its own instance.
     */
    private AQuery aQuery;

    /**
     * The hosting activity, cast from the inflating Context in init; it supplies the program id,
     * the outer scroll view and the reply count display.
     */
    private CastActivity activity;
    /**
     * Replies gathered so far across pages, with their paging counters. It stays null until the
     * first list response arrives, which also keeps onScroll from paging before then.
     */
    private ReplyObjects replyObjects;
    private ReplyListAdapter listAdapter;
    /**
     * True while a next-page request started by onScroll is outstanding; it is cleared in
     * netResList's finally block and on netReqList's no-network and failure paths.
     */
    private boolean isListScrollReq;
    private ImageButton replyTabWriteLayoutOnOffImageButton;
    private RelativeLayout replyTabReplyWriteLayout;
    private EditText replyTabNickNameInputEditText;
    private ImageButton replyTabReplyNicknameSaveImageButton;
    private EditText replyTabReplyInputEditText;
    private ImageButton replyTabReplySaveImageButton;
    private ImageButton replyTabReplyCancelImageButton;
    private ListView replyTabListView;

    /**
     * Cached copies of the preference values; after checkNickName they are either both set or both
     * null, and reply posting checks both.
     */
    private String nickName;
    private String memberIdx;

    public CastActivityReplyTabView(Context context) {
        super(context);
        LogUtil.d("context = " + context);
        init(context);
    }

    public CastActivityReplyTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogUtil.d("context = " + context);
        init(context);
    }

    /**
     * Inflates the layout into this view, binds the widgets, and routes their click, scroll, touch
     * and focus events to this object, then loads any stored nickname. Any exception, such as a
     * Context that is not a CastActivity, is only logged, which leaves later fields unset.
     */
    private void init(Context context) {
        try {
            activity = (CastActivity) context;
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.view_cast_activity_reply_tab, this);
            aQuery = new AQuery(this);

            replyTabWriteLayoutOnOffImageButton = (ImageButton) v
                    .findViewById(R.id.reply_tab_write_layout_on_off_imagebutton);
            replyTabReplyWriteLayout = (RelativeLayout) v
                    .findViewById(R.id.reply_tab_reply_write_layout);
            replyTabNickNameInputEditText = (EditText) v
                    .findViewById(R.id.reply_tab_nickname_input_edittext);
            replyTabReplyNicknameSaveImageButton = (ImageButton) v
                    .findViewById(R.id.reply_tab_reply_nickname_save_imagebutton);
            replyTabReplyInputEditText = (EditText) v
                    .findViewById(R.id.reply_tab_reply_input_edittext);
            replyTabReplySaveImageButton = (ImageButton) v
                    .findViewById(R.id.reply_tab_reply_save_imagebutton);
            replyTabReplyCancelImageButton = (ImageButton) v
                    .findViewById(R.id.reply_tab_reply_cancel_imagebutton);
            replyTabListView = (ListView) v.findViewById(R.id.reply_tab_reply_listview);
            replyTabListView.setBackgroundColor(Color.WHITE);

            replyTabWriteLayoutOnOffImageButton.setOnClickListener(this);
            replyTabReplyNicknameSaveImageButton.setOnClickListener(this);
            replyTabReplySaveImageButton.setOnClickListener(this);
            replyTabReplyCancelImageButton.setOnClickListener(this);
            replyTabListView.setOnScrollListener(this);
            replyTabListView.setOnTouchListener(this);
            replyTabNickNameInputEditText.setOnFocusChangeListener(this);
            replyTabReplyInputEditText.setOnFocusChangeListener(this);

            // Must run after the widgets are bound, because it writes the stored nickname into the
            // nickname field.
            checkNickName();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Reads the nickname and member index from preferences. When both exist, the nickname is shown
     * in the input. Otherwise both fields are reset to null and null is written back for both
     * keys, so a half-stored identity, such as a nickname without an index, is discarded as a
     * whole.
     */
    private void checkNickName() {
        SharedPreferences pref = activity.getSharedPreferences(PREFERENCE_NAME_REPLY,
                Activity.MODE_PRIVATE);
        nickName = pref.getString(PREFERENCE_NAME_NICK_NAME, null);
        memberIdx = pref.getString(PREFERENCE_NAME_MEMBER_IDX, null);
        LogUtil.d("nickName = " + nickName + ", memberIdx = " + memberIdx);
        if (nickName != null && memberIdx != null) {
            replyTabNickNameInputEditText.setText(nickName);
        } else {
            nickName = memberIdx = null;
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(PREFERENCE_NAME_NICK_NAME, nickName);
            editor.putString(PREFERENCE_NAME_MEMBER_IDX, memberIdx);
            editor.commit();
        }
    }

    /**
     * Dispatches by comparing the clicked view with the four bound buttons; any other view is
     * ignored.
     */
    @Override
    public void onClick(View v) {
        LogUtil.d("v = " + v);
        if (v.equals(replyTabWriteLayoutOnOffImageButton)) {
            onClickWriteLayoutOnOff();
        } else if (v.equals(replyTabReplyNicknameSaveImageButton)) {
            onClickNickNameSave();
        } else if (v.equals(replyTabReplySaveImageButton)) {
            onClickReplySave();
        } else if (v.equals(replyTabReplyCancelImageButton)) {
            onClickReplyCancel();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While a finger is on the list, the activity's outer scroll view is told not to intercept
        // the gesture, so the list can scroll itself. Returning false leaves normal list touch
        // handling intact.
        if (v.equals(replyTabListView)) {
            activity.getScrollView().requestDisallowInterceptTouchEvent(true);
        }
        return false;
    }

    /**
     * Toggles the write panel between VISIBLE and GONE. Each press, in either direction, reloads
     * the stored identity and clears any draft reply text.
     */
    private void onClickWriteLayoutOnOff() {
        checkNickName();
        replyTabReplyInputEditText.setText("");
        if (replyTabReplyWriteLayout.getVisibility() == View.VISIBLE) {
            replyTabReplyWriteLayout.setVisibility(View.GONE);
        } else {
            replyTabReplyWriteLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registers or renames the nickname on the server, only when the network state is not UNKNOWN.
     * The trimmed input needs at least two characters, so a single letter such as "a" is rejected,
     * and it must differ from the current nickname. Otherwise the method posts the device id,
     * nickname and member index, and the callback handles the response.
     */
    private void onClickNickNameSave() {
        try {
            if (AndroidUtil.getNetworkState(activity) != NetworkInfo.State.UNKNOWN) {
                String inputNick = replyTabNickNameInputEditText.getText().toString().trim();
                if (inputNick == null || inputNick.length() <= 1) {
                    Toast.makeText(activity, "닉네임을 올바르게 입력하세요.", Toast.LENGTH_SHORT).show();
                } else if (nickName != null && inputNick.equals(nickName)) {
                    Toast.makeText(activity, "현재 사용 중인 닉네임 입니다.", Toast.LENGTH_SHORT).show();
                } else {
                    replyTabNickNameInputEditText.clearFocus();
                    LoadingDialog.show(activity, true);

                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("DEVICD_ID", AndroidUtil.getDeviceId(activity));
                    params.put("Nick_name", replyTabNickNameInputEditText.getText().toString()
                            .trim());
                    // A first-time user has no index yet and sends an empty string; a stored index
                    // is sent so the new nickname is tied to the existing member.
                    params.put("member_idx", (memberIdx == null ? "" : memberIdx));
                    LogUtil.d("params = " + params.toString());
                    aQuery.ajax(activity.getString(R.string.api_nick_name_post_json), params,
                            JSONObject.class, new AjaxCallback<JSONObject>() {
                                @Override
                                public void callback(String url, JSONObject json, AjaxStatus status) {
                                    try {
                                        LogUtil.d("url = " + url + "\njson = " + json);
                                        LogUtil.d(status);
                                        // The dialog is hidden before parsing, so it closes
                                        // whether the response succeeds, reports failure or throws
                                        // while being read.
                                        LoadingDialog.hide();

                                        if (status.getCode() == 200) {
                                            String result = json.getString("RESULT");
                                            String msg = json.getString("MSG");
                                            String memIdx = json.getString("MEMBER_IDX");
                                            LogUtil.d("RESULT = " + result + ", MSG = " + msg
                                                    + ", MEMBER_IDX = " + memIdx);
                                            LogUtil.d("nickName = " + nickName + ", memberIdx = "
                                                    + memberIdx);
                                            // Only a RESULT of Y stores anything. The nickname is
                                            // always replaced, but the index from the response is
                                            // kept only when none was stored, so an existing
                                            // member keeps its index. The server's MSG is shown
                                            // either way.
                                            if (result.equalsIgnoreCase("Y")) {
                                                SharedPreferences pref = activity
                                                        .getSharedPreferences(PREFERENCE_NAME_REPLY,
                                                                Activity.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = pref.edit();
                                                editor.putString(PREFERENCE_NAME_NICK_NAME,
                                                        inputNick);
                                                nickName = inputNick;
                                                if (memberIdx == null) {
                                                    editor.putString(PREFERENCE_NAME_MEMBER_IDX,
                                                            memIdx);
                                                    memberIdx = memIdx;
                                                }
                                                editor.commit();
                                            }
                                            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(
                                                    activity,
                                                    activity.getString(R.string.network_error),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception e) {
                                        LogUtil.e(e);
                                        LoadingDialog.hide();
                                    }
                                }
                            });
                }
            } else {
                Toast.makeText(activity, activity.getString(R.string.network_unknown),
                        Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Posts a reply for the current program. It needs a registered identity, meaning both nickname
     * and member index, and non-empty trimmed text. On success it reloads page 1, then clears and
     * hides the write panel and the soft keyboard.
     */
    private void onClickReplySave() {
        try {
            if (AndroidUtil.getNetworkState(activity) != NetworkInfo.State.UNKNOWN) {
                String inputText = replyTabReplyInputEditText.getText().toString().trim();
                if (nickName == null || memberIdx == null) {
                    Toast.makeText(activity, "닉네임을 올바르게 입력하세요.", Toast.LENGTH_SHORT).show();
                } else if (inputText != null && inputText.length() < 1) {
                    Toast.makeText(activity, "후기를 입력해 주세요.", Toast.LENGTH_SHORT).show();
                } else {
                    replyTabNickNameInputEditText.clearFocus();
                    replyTabReplyInputEditText.clearFocus();
                    LoadingDialog.show(activity, true);

                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("p_idx", activity.getProgramObject().getProgramId());
                    params.put("COMMENT", inputText);
                    params.put("member_idx", memberIdx);
                    LogUtil.d("params = " + params.toString());
                    aQuery.ajax(activity.getString(R.string.api_comment_req_post_json), params,
                            JSONObject.class, new AjaxCallback<JSONObject>() {
                                @Override
                                public void callback(String url, JSONObject json, AjaxStatus status) {
                                    try {
                                        LogUtil.d("url = " + url + "\njson = " + json);
                                        LogUtil.d(status);
                                        LoadingDialog.hide();

                                        if (status.getCode() == 200) {
                                            String result = json.getString("RESULT");
                                            String msg = json.getString("MSG");
                                            LogUtil.d("RESULT = " + result + ", MSG = " + msg);
                                            if (result.equalsIgnoreCase("Y")) {
                                                // Page 1 takes the replace branch in netResList, so
                                                // the new reply appears in a freshly built list
                                                // instead of being appended after the pages already
                                                // shown.
                                                netReqList(1);
                                                replyTabReplyInputEditText.setText("");
                                                replyTabReplyWriteLayout
                                                        .setVisibility(View.GONE);
                                                InputMethodManager imm = (InputMethodManager) AppApplication
                                                        .getAppContext().getSystemService(
                                                                Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(
                                                        replyTabReplyInputEditText
                                                                .getWindowToken(), 0);
                                            }
                                            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(
                                                    activity,
                                                    activity.getString(R.string.network_error),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception e) {
                                        LoadingDialog.hide();
                                        LogUtil.e(e);
                                    }
                                }
                            });
                }
            } else {
                Toast.makeText(activity, activity.getString(R.string.network_unknown),
                        Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Discards the draft, hides the write panel and closes the soft keyboard using the input
     * field's window token.
     */
    private void onClickReplyCancel() {
        try {
            replyTabReplyInputEditText.setText("");
            replyTabReplyWriteLayout.setVisibility(View.GONE);

            InputMethodManager imm = (InputMethodManager) AppApplication.getAppContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(replyTabReplyInputEditText.getWindowToken(), 0);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    //Request network
    public void netReqList(int reqPage) {
        // Requests one page of replies for the current program. The member index is read fresh
        // from preferences, defaulting to an empty string, rather than taken from the field.
        // AQuery delivers the response to the public method named netResList on this object, so
        // that method must keep its name and its (String, JSONObject, AjaxStatus) signature.
        try {
            if (AndroidUtil.getNetworkState(activity) != NetworkInfo.State.UNKNOWN) {
                LoadingDialog.show(activity, true);
                SharedPreferences pref = activity.getSharedPreferences(PREFERENCE_NAME_REPLY, Activity.MODE_PRIVATE);
                String memIdx = pref.getString(PREFERENCE_NAME_MEMBER_IDX, "");
                LogUtil.d("memIdx = " + memIdx);
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("p_idx", activity.getProgramObject().getProgramId());
                params.put("page", reqPage);
                params.put("member_idx", memIdx);

                final String url = activity.getString(R.string.api_comment_list_json);
                LogUtil.d("api_comment_list_json url = " + url);

                AQuery aQuery = new AQuery(this);
                aQuery.ajax(url, params, JSONObject.class, this, "netResList");
            } else {
                // No request goes out on this path, so the paging guard is released here;
                // otherwise onScroll could never ask again.
                isListScrollReq = false;
                Toast.makeText(activity, activity.getString(R.string.network_unknown),
                        Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            LogUtil.e(e);
            isListScrollReq = false;
            LoadingDialog.hide();
            Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Network resource handler
     * @param url
     * @param json
     * @param status
     */
    public void netResList(String url, JSONObject json, AjaxStatus status) {
        // Turns a reply-list response into list contents. A non-200 status is thrown as
        // IOException so the catch shows the network error toast. The finally block releases the
        // paging guard and the loading dialog on every path.
        try {
            LogUtil.d("url = " + url + "\njson = " + json);
            LogUtil.d(status);

            if (status.getCode() != 200)
                throw new IOException("status.code = " + status.getCode());

            Gson gson = new Gson();
            ReplyObjects tmpReplyObjects = gson.fromJson(json.toString(), ReplyObjects.class);
            LogUtil.d("tmpReplyObjects = " + tmpReplyObjects);

            // The page number arrives as a string. Page 0 or 1 drops the old adapter and data and
            // binds a new adapter over the new list. Page 2 or more, for example "3", appends that
            // page's items to the existing list and records 3 as current; this relies on
            // replyObjects already holding page 1.
            if (Integer.parseInt(tmpReplyObjects.getCurrentPage()) < 2) {
                if (listAdapter != null) {
                    listAdapter.clear();
                    listAdapter = null;
                }
                if (replyObjects != null) {
                    replyObjects = null;
                }
                replyObjects = tmpReplyObjects;

                listAdapter = new ReplyListAdapter(activity, replyObjects.getArrayList());
                replyTabListView.setAdapter(listAdapter);
            } else {
                replyObjects.setCurrentPage(tmpReplyObjects.getCurrentPage());
                replyObjects.getArrayList().addAll(tmpReplyObjects.getArrayList());
            }

            // Needed on the append path, where the adapter's list was changed in place; afterwards
            // the activity is given the server's total count.
            listAdapter.notifyDataSetChanged();
            activity.setReplyCount(replyObjects.getTotalCount());

        } catch (Exception e) {
            LogUtil.e(e);
            Toast.makeText(activity, R.string.network_error, Toast.LENGTH_LONG).show();
        } finally {
            isListScrollReq = false;
            LoadingDialog.hide();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // Runs on every scroll callback; paging starts only once reply data exists and the last
        // item is in view.
        try {
            if (replyObjects != null) {
                // With 20 items and 8 visible, the threshold is 12, so the next page is requested
                // once the first visible position reaches 12. The nonzero total check skips an
                // empty list, where 0 >= 0 would otherwise trigger a request.
                int threshold = totalItemCount - visibleItemCount;
                if (firstVisibleItem >= threshold && totalItemCount != 0) {
                    // onScroll fires many times per gesture. The guard allows one page request
                    // until netResList clears it, or netReqList when no request goes out.
                    if (!isListScrollReq) {
                        LogUtil.d("castObjects.getCurrentPage() = "
                                + replyObjects.getCurrentPage()
                                + ", castObjects.getTotalCount() = "
                                + replyObjects.getTotalCount());
                        // Paging stops once the current page reaches the total page count; a
                        // non-numeric value throws and is only logged.
                        int currentPage = Integer.parseInt(replyObjects.getCurrentPage());
                        int totalPage = Integer.parseInt(replyObjects.getTotalPage());
                        if (currentPage < totalPage) {
                            LogUtil.d("Loading next items");
                            isListScrollReq = true;
                            netReqList(currentPage + 1);
                        }
                    }

                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only the reply input reacts. The scroll runs 100 ms later and uses this view's
        // hasFocus() at that moment: it moves 400 pixels down when this view or a child holds
        // focus, and zero otherwise.
        if (v.equals(replyTabReplyInputEditText)) {
            activity.getScrollView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d("getScrollY() = " + activity.getScrollView().getScrollY());
                    activity.getScrollView().smoothScrollBy(0, hasFocus() ? 400 : 0);
                }
            }, 100);
        }
    }

    /**
     * Lets other code drop focus from the reply input; the nickname input is left as it is.
     */
    public void clearEditTextWidgetFocus() {
        try {
            if (replyTabReplyInputEditText.isFocused()) {
                replyTabReplyInputEditText.clearFocus();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }
}
