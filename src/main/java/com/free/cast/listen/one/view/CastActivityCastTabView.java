/*
 * A tab view inside CastActivity that lists the current program's casts, fetched page by page as
 * JSON through AQuery. netReqList(String) sets the sort order and asks for page 1. netResList
 * rebuilds the adapter for page 1 and appends later pages to the loaded data, while onScroll
 * requests the next page near the bottom, with isListScrollReq blocking duplicate requests. A
 * tapped audio item opens BroadCastActivity and offers to resume from the position saved in the
 * recently viewed file; any other item is handed to an external app. onResume and onResumeCastList
 * refresh the existing adapter and depend on listAdapter, which is only created by the first
 * successful page-1 response.
 */
package com.free.cast.listen.one.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.free.cast.listen.one.AppApplication;
import com.free.cast.listen.one.BroadCastActivity;
import com.free.cast.listen.one.CastActivity;
import com.free.cast.listen.one.adapter.CastListAdapter;
import com.free.cast.listen.one.net.log.NetClickLog;
import com.free.cast.listen.one.object.CastObject;
import com.free.cast.listen.one.object.CastObjects;
import com.free.cast.listen.one.object.LastViewCastArrayList;
import com.free.cast.listen.one.object.util.LastViewCastArrayListUtil;
import com.free.cast.listen.one.service.MediaPlayerService;
import com.google.gson.Gson;
import com.elrotec.android.ui.LoadingDialog;
import com.elrotec.android.util.AndroidUtil;
import com.elrotec.android.util.LogUtil;
import com.calteto.android.freecast.R;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 캐스트 탭 뷰
 */
public class CastActivityCastTabView extends LinearLayout implements AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener, View.OnClickListener, View.OnTouchListener {
    private CastActivity activity;
    private AQuery aQuery;
    private ImageButton castTabOrderImageButton;
    private ListView castTabListView;
    private CastListAdapter listAdapter;
    /**
     * Holds the page-1 response; later pages append their items to its list and update its current
     * page, so it carries all loaded rows and the paging state that onScroll reads.
     */
    private CastObjects castObjects;
    /**
     * Either ORDER_BY_DESC or ORDER_BY_ASC, or whatever non-null string netReqList(String) was
     * given; it is put into the request URL and into every intent sent to BroadCastActivity.
     */
    private String ordering;
    private final String ORDER_BY_DESC = "DESC";
    private final String ORDER_BY_ASC = "ASC";
    /**
     * True while a scroll-triggered page request is in flight. netResList clears it in its finally
     * block, and netReqList clears it on the paths where no response will come, so one scroll
     * cannot request the same page twice.
     */
    private boolean isListScrollReq;
    /**
     * Snapshot of the recently viewed file, reloaded on resume and after each response;
     * onItemClick reads saved seek times from it.
     */
    private LastViewCastArrayList lastViewCastArrayList = null;

    public CastActivityCastTabView(Context context) {
        super(context);
        init(context);
    }

    public CastActivityCastTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The context must be a CastActivity; otherwise the cast throws, the error is logged and the
     * view stays unwired. No data is requested here, so the list stays empty until netReqList is
     * called.
     */
    private void init(Context context) {
        try {
            LogUtil.dLine();
            activity = (CastActivity) context;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.view_cast_activity_cast_tab, this);
            aQuery = new AQuery(this);

            castTabOrderImageButton = (ImageButton) view.findViewById(R.id.cast_tab_order_imagebutton);
            castTabListView = (ListView) view.findViewById(R.id.cast_tab_listview);

            castTabOrderImageButton.setOnClickListener(this);
            castTabListView.setOnItemClickListener(this);
            castTabListView.setOnScrollListener(this);
            castTabListView.setOnTouchListener(this);

            ordering = ORDER_BY_DESC;
            castTabOrderImageButton.setImageResource(R.drawable.btn_newcast);

            LogUtil.dLine();
            LogUtil.d("ordering = " + ordering);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    public void onResume() {
        try {
            // Does nothing until the first response has created listAdapter; after that it rereads
            // the recently viewed file, so the rows show positions saved while the screen was
            // away.
            if (listAdapter != null) {
                lastViewCastArrayList = LastViewCastArrayListUtil.loadData(activity);
                listAdapter.setLastViewCastArrayList(lastViewCastArrayList);
                listAdapter.notifyDataSetChanged();
            }
        } catch (Throwable e) {
            LogUtil.e(e);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(castTabOrderImageButton)) {
            LogUtil.d(" Order ImageButton: ordering = " + ordering + ", castTabOrderImageButton = "
                    + castTabOrderImageButton);
            // Flips between DESC and ASC along with the icon, then requests page 1 so the list
            // restarts in the new order.
            if (ordering.equals(ORDER_BY_DESC)) {
                ordering = ORDER_BY_ASC;
                castTabOrderImageButton.setImageResource(R.drawable.btn_beforecast);
            } else {
                ordering = ORDER_BY_DESC;
                castTabOrderImageButton.setImageResource(R.drawable.btn_newcast);
            }
            netReqList(1);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.equals(castTabListView)) {
            // The list sits inside the activity's scroll view; telling the parent not to intercept
            // lets the list scroll by itself. Returning false keeps normal touch handling.
            activity.getScrollView().requestDisallowInterceptTouchEvent(true);
        }
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        try {
            if (castObjects != null) {
                // Fires once the last rows are on screen. Example: with 20 items and 8 visible,
                // first visible index 12 meets 12 >= 20 - 8. The zero check skips an empty list,
                // and the flag blocks repeats while a request is pending.
                if (firstVisibleItem >= totalItemCount - visibleItemCount && totalItemCount != 0 && !isListScrollReq) {
                    LogUtil.d("castObjects.getCurrentPage() = " + castObjects.getCurrentPage()
                            + ", castObjects.getTotalCount() = " + castObjects.getTotalCount());
                    // Page numbers arrive as strings and are parsed here. On page 2 of 5, page 3
                    // is requested; on the last page nothing is requested.
                    int currentPage = Integer.parseInt(castObjects.getCurrentPage());
                    int totalPage = Integer.parseInt(castObjects.getTotalPage());
                    if (currentPage < totalPage) {
                        LogUtil.d("Loading next items");
                        isListScrollReq = true;
                        netReqList(currentPage + 1);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, View view, int position, long id) {
        LogUtil.d("adapterView = " + adapterView + ", view = " + view + ", position = " + position + ", id = " + id);
        try {
            final CastObject castObject = listAdapter.getItem(position);
            LogUtil.d("content url = " + castObject.getMp3Url());
            // Content type "A", in any letter case, takes the audio path through
            // BroadCastActivity; every other type is treated as video further down.
            if (castObject.getContentType().equalsIgnoreCase("A")) {
                // A fresh start is needed when there is no player, no broadcast object, no current
                // cast, or a current cast with a different id; otherwise the running playback is
                // reused in the else branch.
                if (AppApplication.getMediaPlayerService().getMediaPlayer() == null
                        || AppApplication.getMediaPlayerService().getBroadCastObject() == null
                        || AppApplication.getMediaPlayerService().getBroadCastObject().getCurrentCast() == null
                        || !AppApplication.getMediaPlayerService().getBroadCastObject().getCurrentCast().getCastId()
                        .equals(castObject.getCastId())) {
                    LogUtil.d("재생 중인 캐스트와 일치 하는게 없다...");
                    try {
                        // Any player for a different cast is released before BroadCastActivity is
                        // started for the new one.
                        if (AppApplication.getMediaPlayerService().getMediaPlayer() != null) {
                            AppApplication.getMediaPlayerService().releaseMediaPlayer();
                        }
                    } catch (Throwable e) {
                        LogUtil.e(e);
                    }
                    boolean isContinue = false;
                    int seekToTime = 0;
                    // Finds the tapped cast in the recently viewed snapshot by exact id
                    // (untrimmed, unlike the utility class) and copies its saved seek time onto
                    // the object that goes into the intent.
                    for (CastObject saveObject : lastViewCastArrayList) {
                        if (saveObject.getCastId().equals(castObject.getCastId())) {
                            seekToTime = saveObject.getSeekToTime();
                            castObject.setSeekToTime(seekToTime);
                            isContinue = true;
                            break;
                        }
                    }
                    LogUtil.d("isContinue = " + isContinue + ", seekToTime = " + seekToTime);
                    // Only a positive saved position shows the dialog. The positive button keeps
                    // the copied seek time, the negative one resets it to 0, and both then launch
                    // with the same extras.
                    if (isContinue && seekToTime > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage("마지막 재생 위치부터 이어듣기가 가능합니다.\n이어듣기 하시겠습니까?");
                        builder.setPositiveButton("이어듣기", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(activity, BroadCastActivity.class);
                                intent.putExtra("INTENT_EXTRA_KEY_CAST_ACTIVITY_LIST_ORDERING", ordering);
                                intent.putExtra("INTENT_EXTRA_KEY_CAST_OBJECT", castObject);
                                activity.startActivity(intent);
                            }
                        });
                        builder.setNegativeButton("처음부터 듣기", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                castObject.setSeekToTime(0);
                                Intent intent = new Intent(activity, BroadCastActivity.class);
                                intent.putExtra("INTENT_EXTRA_KEY_CAST_ACTIVITY_LIST_ORDERING", ordering);
                                intent.putExtra("INTENT_EXTRA_KEY_CAST_OBJECT", castObject);
                                activity.startActivity(intent);
                            }
                        });
                        builder.show();
                    } else {
                        Intent intent = new Intent(activity, BroadCastActivity.class);
                        intent.putExtra("INTENT_EXTRA_KEY_CAST_ACTIVITY_LIST_ORDERING", ordering);
                        intent.putExtra("INTENT_EXTRA_KEY_CAST_OBJECT", castObject);
                        activity.startActivity(intent);
                    }
                } else {
                    LogUtil.d("현재 재생 중인 캐스트와 같다..: " + castObject.getCastId());
                    Intent intent = new Intent(activity, BroadCastActivity.class);
                    // Same cast already loaded: REORDER_TO_FRONT brings an existing
                    // BroadCastActivity to the front instead of stacking a new one, and the
                    // continue flag is sent without a cast object. The player is then started
                    // again if it is paused.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("INTENT_EXTRA_KEY_CAST_ACTIVITY_LIST_ORDERING", ordering);
                    intent.putExtra("INTENT_EXTRA_KEY_CONTINUE", true);
                    activity.startActivity(intent);
                    try {
                        if (!AppApplication.getMediaPlayerService().getMediaPlayer().isPlaying()) {
                            AppApplication.getMediaPlayerService().getMediaPlayer().start();
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            } else {
                LastViewCastArrayListUtil.saveData(activity, castObject);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(castObject.getMp3Url()), "video/*");
                activity.startActivity(intent);
                MediaPlayerService mediaPlayerService = AppApplication.getMediaPlayerService();
                if (mediaPlayerService.getMediaPlayer() != null) {
                    LogUtil.d("receiverPlayPause::mediaPlayerService.getMediaPlayer().isPlaying() = "
                            + mediaPlayerService.getMediaPlayer().isPlaying());
                    if (mediaPlayerService.getMediaPlayer().isPlaying()) {
                        // 동영상 재생 중에는 음성 재생을 사용자 일시정지 상태로 둔다
                        mediaPlayerService.setUserPause(true);
                        mediaPlayerService.getMediaPlayer().pause();
                        // After pausing, the notification is rebuilt with the current cast's
                        // program title and title and false, and a live BroadCastActivity instance
                        // has onResume run again.
                        mediaPlayerService.savePlayTime();

                        mediaPlayerService.setNotification(mediaPlayerService.getBroadCastObject().getCurrentCast()
                                .getProgramTitle(), mediaPlayerService.getBroadCastObject().getCurrentCast().getTitle(),
                                false);

                        if (BroadCastActivity.getInstance() != null) {
                            BroadCastActivity.getInstance().onResume();
                        }
                    }
                }
            }
            // The click log is sent for audio and video taps alike; if an exception happened
            // earlier, it is skipped and the loading dialog is hidden instead.
            NetClickLog.netCastClickLog(castObject.getCastId());
        } catch (Exception e) {
            LogUtil.e(e);
            LoadingDialog.hide();
        }
    }

    /**
     * 정렬 순서를 지정하고 첫 페이지를 요청
     */
    public void netReqList(String order) {
        // A null order falls back to DESC. Any value other than DESC gets the "before" icon and is
        // sent unchanged in the URL.
        ordering = order;
        if (ordering == null)
            ordering = ORDER_BY_DESC;

        try {
            if (ordering.equals(ORDER_BY_DESC)) {
                castTabOrderImageButton.setImageResource(R.drawable.btn_newcast);
            } else {
                castTabOrderImageButton.setImageResource(R.drawable.btn_beforecast);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }

        netReqList(1);
    }

    /**
     * Runs only when the network state is not UNKNOWN. It shows the loading dialog and fills the
     * URL resource with program id, page and ordering. AQuery then calls netResList on this object
     * by name, so that method's name and parameter list must stay as they are.
     */
    private void netReqList(int reqPage) {
        LogUtil.d("reqPage = " + reqPage);
        try {
            if (AndroidUtil.getNetworkState(activity) != NetworkInfo.State.UNKNOWN) {
                LoadingDialog.show(activity, true);
                String url = String.format(activity.getString(R.string.api_cast_list_json), activity
                        .getProgramObject().getProgramId(), reqPage, ordering);
                LogUtil.d("castlist url = " + url);
                AQuery aQuery = new AQuery(this);
                aQuery.ajax(url, JSONObject.class, this, "netResList");
            } else {
                // No response will arrive to clear the flag, so it is cleared here to let a later
                // scroll try again.
                isListScrollReq = false;
                Toast.makeText(activity, activity.getString(R.string.network_unknown), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            LogUtil.e(e);
            isListScrollReq = false;
            LoadingDialog.hide();
            Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
        }
    }

    public void netResList(String url, JSONObject json, AjaxStatus status) {
        try {
            LogUtil.d("url = " + url + "\njson = " + json);
            LogUtil.d(status);
            // Any status other than 200 becomes an exception, so the catch shows the same network
            // error toast as for a parse failure.
            if (status.getCode() == 200) {
                CastObjects tmpCastObjects = new Gson().fromJson(json.toString(), CastObjects.class);
                LogUtil.d("tmpCastObjects = " + tmpCastObjects);

                // Each response overwrites the activity's program fields, including the program id
                // used to build the next page URL.
                activity.getProgramObject().setProgramId(tmpCastObjects.getProgramId());
                activity.getProgramObject().setProgramName(tmpCastObjects.getProgramName());
                activity.getProgramObject().setProgramUpdateDate(tmpCastObjects.getProgramUpdateDate());
                activity.getProgramObject().setGenreName(tmpCastObjects.getGenreName());
                activity.getProgramObject().setNewIcon(tmpCastObjects.getProgramNewIcon());
                activity.getProgramObject().setProgramThumb(tmpCastObjects.getProgramThumbnail());

                // Program id, name and introduction come from the response's top level and are
                // copied onto every cast in the page.
                for (CastObject obj : tmpCastObjects.getArrayList()) {
                    obj.setProgramId(tmpCastObjects.getProgramId());
                    obj.setProgramTitle(tmpCastObjects.getProgramName());
                    obj.setProgramIntroduce(tmpCastObjects.getIntroduce());
                }

                // Marks casts that already appear in the download service's list by id, so new
                // rows start with their download flag set.
                for (CastObject castObject : tmpCastObjects.getArrayList()) {
                    for (CastObject downloadCastObject : AppApplication.getDownloadService().getDownloadCastArrayList()) {
                        if (castObject.getCastId().equals(downloadCastObject.getCastId())) {
                            castObject.setClickDownload(true);
                            break;
                        }
                    }
                }

                int currentPage = Integer.parseInt(tmpCastObjects.getCurrentPage());
                // Page 1, whether a first load or an order change, throws away the old adapter and
                // data and builds a new adapter. Later pages update the page number and append
                // into castObjects' list, and notifyDataSetChanged below redraws the rows.
                if (currentPage == 1) {
                    if (listAdapter != null) {
                        listAdapter.clear();
                        listAdapter = null;
                    }
                    if (castObjects != null)
                        castObjects = null;

                    castObjects = tmpCastObjects;
                    listAdapter = new CastListAdapter(activity, castObjects.getArrayList(), R.layout.row_cast_list);
                    castTabListView.setAdapter(listAdapter);
                } else {
                    castObjects.setCurrentPage(tmpCastObjects.getCurrentPage());
                    castObjects.getArrayList().addAll(tmpCastObjects.getArrayList());
                }

                // The recently viewed file is reloaded after every page so the newly added rows
                // show saved state too.
                lastViewCastArrayList = LastViewCastArrayListUtil.loadData(activity);
                listAdapter.setLastViewCastArrayList(lastViewCastArrayList);
                listAdapter.notifyDataSetChanged();
                activity.setCastTabCount(castObjects.getTotalCount());

            } else {
                throw new IOException("status.code = " + status.getCode());
            }
        } catch (Exception e) {
            LogUtil.e(e);
            Toast.makeText(activity, R.string.network_error, Toast.LENGTH_LONG).show();
        } finally {
            // Runs after success, errors and non-200 status alike, so the flag and dialog are
            // always reset and the next scroll can request again.
            isListScrollReq = false;
            LoadingDialog.hide();
        }
    }

    /**
     * Syncs every loaded row's download flag and percent with the download service's list. The
     * inner loop resets the row on each mismatch and stops at the first match. Example: with
     * downloads [X, Y] and a row matching Y, X resets it to false/0 and Y then sets true with Y's
     * percent; a row with no match ends as false/0.
     */
    public void onResumeCastList() {
        try {
            ArrayList<CastObject> listValues = listAdapter.getArrayList();
            ArrayList<CastObject> downloadCastList = AppApplication.getDownloadService().getDownloadCastArrayList();

            if (listValues.size() > 0) {
                if (downloadCastList.size() > 0) {
                    for (CastObject castObject : listValues) {
                        for (CastObject downloadCastObject : downloadCastList) {
                            if (castObject.getCastId().equals(downloadCastObject.getCastId())) {
                                castObject.setClickDownload(true);
                                castObject.setDownloadPercent(downloadCastObject.getDownloadPercent());
                                break;
                            } else {
                                castObject.setClickDownload(false);
                                castObject.setDownloadPercent(0);
                            }
                        }
                    }
                } else {
                    for (CastObject castObject : listValues) {
                        castObject.setClickDownload(false);
                        castObject.setDownloadPercent(0);
                    }
                }
            }

            listAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }
}
