/*
 * Shows the user's recently viewed casts as a list inside the My Cast screen, with a delete mode
 * and playback on tap. The list is kept in storage through LastViewCastArrayListUtil. init builds
 * the layout, sets each stored cast's download flag from whether its file exists, saves the list
 * back, then calls onResume. onResume reloads storage and binds a new adapter, and
 * onResumeCastList later patches that adapter's rows in memory from the download service's list.
 * The click handlers read and change the same adapter list and write it back to storage after
 * deletes.
 */
package com.free.cast.listen.one.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.free.cast.listen.one.AppApplication;
import com.free.cast.listen.one.BroadCastActivity;
import com.free.cast.listen.one.MyCastActivity;
import com.free.cast.listen.one.adapter.LastViewCastListAdapter;
import com.free.cast.listen.one.net.log.NetClickLog;
import com.free.cast.listen.one.object.CastObject;
import com.free.cast.listen.one.object.LastViewCastArrayList;
import com.free.cast.listen.one.object.util.LastViewCastArrayListUtil;
import com.free.cast.listen.one.service.DownloadService;
import com.elrotec.android.util.LogUtil;
import com.calteto.android.freecast.R;

import java.io.File;
import java.util.ArrayList;

public class MyCastLastviewView extends LinearLayout implements AdapterView.OnItemClickListener, View.OnClickListener
{
    /**
     * Host activity, cast from the constructor's context; used as the context for storage, dialogs
     * and activity starts.
     */
    private MyCastActivity myCastActivity;
    private ListView listView;
    private TextView noneTextView;
    private RelativeLayout topLayout;
    private ImageButton allSelectImageButton;
    private ImageButton deleteImageButton;
    private ImageButton delCancelImageButton;
    private AQuery aQuery;

    /**
     * Replaced by onResume whenever storage holds at least one cast; when storage is empty the
     * previous adapter, if any, is left as it was.
     */
    private LastViewCastListAdapter lastViewListAdapter;

    public MyCastLastviewView(Context context)
    {
        super(context);
        init(context);
    }

    public MyCastLastviewView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors end here, so XML and code creation set up the view the same way; any
     * failure is logged and the view is left partly built.
     */
    private void init(Context context)
    {
        try
        {
            LogUtil.d("context = " + context);
            try
            {
                // If the context is not a MyCastActivity the cast throws, the error is logged and
                // the field stays null.
                myCastActivity = (MyCastActivity) context;
            } catch (Exception e)
            {
                LogUtil.e(e);
            }
            aQuery = new AQuery(this);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing this as root attaches the inflated layout to this LinearLayout, so the
            // lookups below search this view's own children.
            View view = inflater.inflate(R.layout.view_mycast_lastview, this);

            topLayout = (RelativeLayout) view.findViewById(R.id.mycast_last_view_top_layout);
            listView = (ListView) view.findViewById(R.id.mycast_last_view_cast_listview);
            noneTextView = (TextView) view.findViewById(R.id.mycast_none_list_textview);
            allSelectImageButton = (ImageButton) view.findViewById(R.id.mycast_last_view_all_select_imagebutton);
            deleteImageButton = (ImageButton) view.findViewById(R.id.mycast_last_view_delete_imagebutton);
            delCancelImageButton = (ImageButton) view.findViewById(R.id.mycast_last_view_del_cancel_imagebutton);

            // 리스너 연결
            listView.setOnItemClickListener(this);
            allSelectImageButton.setOnClickListener(this);
            deleteImageButton.setOnClickListener(this);
            delCancelImageButton.setOnClickListener(this);

            LogUtil.d("listView = " + listView);

            // 최근본 캐스트 목록 가져올 차례
            LastViewCastArrayList lastViewCastArrayList = LastViewCastArrayListUtil.loadData(myCastActivity);
            // Each stored cast gets its download flag from whether its file is on storage; for
            // example, a cast whose file was deleted outside the app is flagged false.
            for (int i = lastViewCastArrayList.size() - 1; i >= 0; i--)
            {
                CastObject castObject = lastViewCastArrayList.get(i);
                File file = DownloadService.getCastFile(castObject);
                if (file.exists())
                {
                    castObject.setClickDownload(true);
                } else
                {
                    castObject.setClickDownload(false);
                }
            }

            // Saves the corrected flags so the copy that onResume loads next already matches the
            // files on storage.
            LastViewCastArrayListUtil.save(myCastActivity, lastViewCastArrayList);

            onResume();
        } catch (Exception e)
        {
            LogUtil.e(e);
        }
    }

    @Override
    public void onClick(View view)
    {
        // Select-all only checks rows; it does not itself switch the adapter into delete mode.
        if (view.equals(allSelectImageButton))
        {
            for (CastObject castObject : lastViewListAdapter.getArrayList())
            {
                castObject.setDeleteCheck(true);
            }
            lastViewListAdapter.notifyDataSetChanged();
        } else if (view.equals(deleteImageButton))
        {
            // The hidden select-all button marks normal mode: the first press of delete shows the
            // extra buttons and check boxes, and a press while they are visible asks for
            // confirmation.
            if (allSelectImageButton.getVisibility() == View.GONE)
            {
                allSelectImageButton.setVisibility(View.VISIBLE);
                delCancelImageButton.setVisibility(View.VISIBLE);
                lastViewListAdapter.setDeleteMode(true);
                lastViewListAdapter.notifyDataSetChanged();
            } else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(myCastActivity);
                builder.setMessage("선택한 캐스트를 삭제하시겠습니까?");
                builder.setPositiveButton("예", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Removes from the end so removals don't shift indexes not yet visited;
                        // for [a, b, c] with a and b checked, i=2 keeps c, i=1 removes b, i=0
                        // removes a, leaving [c].
                        for (int i = lastViewListAdapter.getArrayList().size() - 1; i >= 0; i--)
                        {
                            if (lastViewListAdapter.getArrayList().get(i).isDeleteCheck())
                            {
                                lastViewListAdapter.getArrayList().remove(i);
                            }
                        }

                        // The surviving rows are copied into a LastViewCastArrayList, the type
                        // that save takes, and that copy replaces the stored list.
                        LastViewCastArrayList lastViewCastArrayList = new LastViewCastArrayList();
                        lastViewCastArrayList.addAll(lastViewListAdapter.getArrayList());
                        LastViewCastArrayListUtil.save(myCastActivity, lastViewCastArrayList);
                        if (lastViewCastArrayList.size() == 0)
                        {
                            // 리스트의 마지막 항목을 삭제하고 리스트가 0이 됐을 때
                            noneTextView.setVisibility(View.VISIBLE);
                            topLayout.setVisibility(View.GONE);
                        } else
                        {
                            // With rows left, the view returns to normal mode; the remaining rows
                            // keep no check because every checked one was removed.
                            allSelectImageButton.setVisibility(View.GONE);
                            delCancelImageButton.setVisibility(View.GONE);
                            lastViewListAdapter.setDeleteMode(false);
                        }

                        lastViewListAdapter.notifyDataSetChanged();
                    }
                });
                // A null listener makes "No" only close the dialog, leaving checks and delete mode
                // unchanged.
                builder.setNegativeButton("아니오", null);
                builder.show();
            }
        } else if (view.equals(delCancelImageButton))
        {
            // Cancel clears every check before leaving delete mode, so a later delete mode starts
            // with nothing selected.
            for (CastObject castObject : lastViewListAdapter.getArrayList())
            {
                castObject.setDeleteCheck(false);
            }
            allSelectImageButton.setVisibility(View.GONE);
            delCancelImageButton.setVisibility(View.GONE);
            lastViewListAdapter.setDeleteMode(false);
            lastViewListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        LogUtil.d("adapterView = " + adapterView + ", view = " + view + ", position = " + position + ", id = " + id);
        // The item is read from the adapter rather than the stored list, so it reflects in-memory
        // flags and seek time.
        final CastObject castObject = lastViewListAdapter.getItem(position);

        // Only content type "A", in any letter case, is handled as audio; every other type goes to
        // the video branch.
        if (castObject.getContentType().equalsIgnoreCase("A"))
        {
            // 오디오..
            if (AppApplication.getMediaPlayerService().getMediaPlayer() != null && position == 0)
            {
                Intent intent = new Intent(myCastActivity, BroadCastActivity.class);
                intent.putExtra("INTENT_EXTRA_KEY_CONTINUE", true);
                // REORDER_TO_FRONT brings an existing BroadCastActivity instance forward instead
                // of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                myCastActivity.startActivity(intent);
                try
                {
                    // Playback starts only when paused; a failure from the player is logged and
                    // does not stop the click log below.
                    if (AppApplication.getMediaPlayerService().getMediaPlayer().isPlaying() == false)
                    {
                        // 재생 시작합니다...
                        AppApplication.getMediaPlayerService().getMediaPlayer().start();
                    }
                } catch (Exception e)
                {
                    LogUtil.e(e);
                }
            } else
            {
                LogUtil.d("재생 중인 캐스트와 일치 하는게 없다...");
                try
                {
                    // Any current player is released before a different cast opens; a Throwable is
                    // caught so even errors during release are only logged.
                    if (AppApplication.getMediaPlayerService().getMediaPlayer() != null)
                    {
                        AppApplication.getMediaPlayerService().releaseMediaPlayer();
                    }
                } catch (Throwable t)
                {
                    LogUtil.e(t);
                }

                int seekToTime = castObject.getSeekToTime();
                LogUtil.d("seekToTime = " + seekToTime);
                // A positive seek time means an earlier play was stopped part way, so the user
                // picks between resuming there and starting over.
                if (seekToTime > 0)
                {
                    // 이어 듣기 시간 기록이 있는 경우에는 물어본다...
                    AlertDialog.Builder builder = new AlertDialog.Builder(myCastActivity);
                    builder.setMessage("마지막 재생 위치부터 이어듣기가 가능합니다.\n이어듣기 하시겠습니까?");
                    builder.setPositiveButton("이어듣기", new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent intent = new Intent(myCastActivity, BroadCastActivity.class);
                            intent.putExtra("INTENT_EXTRA_KEY_CAST_OBJECT", castObject);
                            myCastActivity.startActivity(intent);
                        }
                    });
                    builder.setNegativeButton("처음부터 듣기", new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Setting the seek time to 0 before passing the cast makes
                            // BroadCastActivity start from the beginning.
                            castObject.setSeekToTime(0);
                            Intent intent = new Intent(myCastActivity, BroadCastActivity.class);
                            intent.putExtra("INTENT_EXTRA_KEY_CAST_OBJECT", castObject);
                            myCastActivity.startActivity(intent);
                        }
                    });
                    builder.show();
                } else
                {
                    Intent intent = new Intent(myCastActivity, BroadCastActivity.class);
                    intent.putExtra("INTENT_EXTRA_KEY_CAST_OBJECT", castObject);
                    myCastActivity.startActivity(intent);
                }
                // Runs as soon as the dialog is shown, not after the user answers, recording the
                // cast as last viewed.
                LastViewCastArrayListUtil.saveData(myCastActivity, castObject);
            }
        } else
        {
            // 비디오..
            LastViewCastArrayListUtil.saveData(myCastActivity, castObject);

            // 동영상 재생은 외부 앱에 맡긴다
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(castObject.getMp3Url()), "video/*");
            myCastActivity.startActivity(intent);

            // Pauses the shared audio player so it does not keep playing while the video app is in
            // front.
            if (AppApplication.getMediaPlayerService().getMediaPlayer() != null)
            {
                AppApplication.getMediaPlayerService().getMediaPlayer().pause();
            }
        }

        // Every tap is logged by cast id, for audio and video alike.
        NetClickLog.netCastClickLog(castObject.getCastId());
    }

    /**
     * Resets the view to normal mode before reloading, so a delete mode left open is closed on
     * each refresh.
     */
    public void onResume()
    {
        LogUtil.d("최근본 캐스트 목록 뷰 갱신 시작");
        noneTextView.setVisibility(View.GONE);
        topLayout.setVisibility(View.VISIBLE);
        allSelectImageButton.setVisibility(View.GONE);
        delCancelImageButton.setVisibility(View.GONE);

        LastViewCastArrayList lastViewCastArrayList = LastViewCastArrayListUtil.loadData(myCastActivity);
        if (lastViewCastArrayList.size() > 0)
        {
            LogUtil.d("최근 본 캐스트 목록에 다운로드 버튼의 활성 / 비활성 처리를 해야함.");
            for (CastObject castObject : lastViewCastArrayList)
            {
                // Checks are not carried over from storage; every reloaded row starts unchecked.
                castObject.setDeleteCheck(false);
                File file = DownloadService.getCastFile(castObject);

                if (file.exists() == false)
                {
                    castObject.setClickDownload(false);
                } else
                {
                    castObject.setClickDownload(true);
                }
            }


            // The old adapter is emptied and notified before being dropped, so the list shows no
            // stale rows before the new adapter is set.
            if (lastViewListAdapter != null)
            {
                lastViewListAdapter.clear();
                lastViewListAdapter.notifyDataSetChanged();
                lastViewListAdapter = null;
            }

            lastViewListAdapter = new LastViewCastListAdapter(myCastActivity, lastViewCastArrayList);
            listView.setAdapter(lastViewListAdapter);
            lastViewListAdapter.notifyDataSetChanged();
        } else
        {
            // With an empty list the top bar with the delete buttons is hidden and only the
            // empty-list text shows.
            topLayout.setVisibility(View.GONE);
            noneTextView.setVisibility(View.VISIBLE);
        }
        LogUtil.d("최근본 캐스트 목록 뷰 갱신 끝");
    }

    /**
     * Works on the adapter's list in memory without reading storage, so it shows download progress
     * quickly; any exception is logged and the view is left as it was.
     */
    public void onResumeCastList()
    {
        try
        {
            ArrayList<CastObject> lastViewListAdapterArrayList = lastViewListAdapter.getArrayList();
            ArrayList<CastObject> downloadServiceArrayList = AppApplication.getDownloadService().getDownloadCastArrayList();
            // An empty adapter list switches to the empty-list text and hides the list itself as
            // well as the top bar.
            if (lastViewListAdapterArrayList.size() > 0)
            {
                // 리스트가 1개이상 있을 경우에만 진행...
                topLayout.setVisibility(View.VISIBLE);
                noneTextView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                // With an empty download list this block is skipped and the existing flags stay as
                // they are. Otherwise a row with no matching cast id ends with percent 0 and the
                // download flag set only when its file is already on storage, as onResume sets it.
                // The inner loop breaks on the first id match.
                if (downloadServiceArrayList.size() > 0)
                {
                    // 다운로드하고 있는 리스트가 1개이상 있을 경우에만 진행...
                    for (CastObject castObject : lastViewListAdapterArrayList)
                    {
                        for (CastObject downloadCastObject : downloadServiceArrayList)
                        {
                            if (castObject.getCastId().equals(downloadCastObject.getCastId()))
                            {
                                // A cast found in the download list is flagged as downloading and
                                // takes that entry's current percent.
                                castObject.setClickDownload(true);
                                castObject.setDownloadPercent(downloadCastObject.getDownloadPercent());
                                break;
                            } else
                            {
                                castObject.setClickDownload(DownloadService.getCastFile(castObject).exists());
                                castObject.setDownloadPercent(0);
                            }
                        }
                    }
                }
            } else
            {
                // Clearing the adapter when its list is already empty mainly ensures the notify
                // below redraws an empty list.
                lastViewListAdapter.clear();
                topLayout.setVisibility(View.GONE);
                noneTextView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
            lastViewListAdapter.notifyDataSetChanged();
            // invalidate asks for a redraw after the notify, so changed percents appear on rows
            // already on screen.
            listView.invalidate();
        } catch (Exception e)
        {
            LogUtil.e(e);
        }
    }
}
