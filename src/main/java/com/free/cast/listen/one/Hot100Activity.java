/*
 * Shows two lists that come from one JSON request: a program list and an episode list. Two
 * category buttons switch between them, and a third opens the KukminTV screen through the parent
 * tab activity. The first onResume fetches the data while programObjects is null; later resumes
 * reapply favorite state and recompute each episode's download flag from the download service's
 * list. Tapping a program opens CastActivity through the parent. Tapping an episode either resumes
 * the cast that is already playing, starts BroadCastActivity (offering to continue from a saved
 * position), or sends non-"A" content to an external viewer and pauses the player.
 */
package com.free.cast.listen.one;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.free.cast.listen.one.adapter.Episode100ProgramListAdapter;
import com.free.cast.listen.one.adapter.Hot100ProgramListAdapter;
import com.free.cast.listen.one.net.log.NetClickLog;
import com.free.cast.listen.one.object.CastObject;
import com.free.cast.listen.one.object.LastViewCastArrayList;
import com.free.cast.listen.one.object.ProgramObject;
import com.free.cast.listen.one.object.ProgramObjects;
import com.free.cast.listen.one.object.util.FavoritesArrayListUtil;
import com.free.cast.listen.one.object.util.LastViewCastArrayListUtil;
import com.free.cast.listen.one.service.MediaPlayerService;
import com.google.gson.Gson;
import com.mocoplex.adlib.AdlibActivity;
import com.mocoplex.adlib.AdlibAdViewContainer;
import com.elrotec.android.ui.LoadingDialog;
import com.elrotec.android.util.AndroidUtil;
import com.elrotec.android.util.LogUtil;
import com.calteto.android.freecast.R;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class Hot100Activity extends AdlibActivity implements AdapterView.OnItemClickListener, View.OnClickListener  {
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no instance of this
     * activity is alive.
     */
    public static Hot100Activity			instance;

    private static final int		HOT_LIST_TYPE			= 0;
    private static final int		EPISODE_LIST_TYPE		= 1;

    private AQuery					aQuery;
    /**
     * The hosting tab activity, taken from getParent(). Screens started for a result go through
     * it, so their results reach the parent rather than this activity.
     */
    private MenuTabActivity				menuTabActivity;
    /**
     * Null until the first 200 response is parsed, and onResume treats null as "not loaded yet". A
     * failed or skipped request is therefore tried again on the next resume.
     */
    private ProgramObjects				programObjects;
    private Hot100ProgramListAdapter	listAdapter;
    private Episode100ProgramListAdapter	episodeListAdapter;
    private int currentListType = HOT_LIST_TYPE;
    private ImageButton categoryHot100ImageButton;
    private ImageButton categoryKukmintvImageButton;
    private ImageButton categoryEpisode100Imagebutton;
    private ListView listView;
    private ListView episode100Listview;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        LogUtil.d("savedInstanceState = " + savedInstanceState);
        LogUtil.d("getParent() = " + getParent());

        aQuery = new AQuery(this);
        // The cast sits outside the try block, so this activity must be hosted by MenuTabActivity.
        menuTabActivity = (MenuTabActivity) getParent();
        // Any failure during view setup is only logged, which leaves the later view fields null.
        try {
            setContentView(R.layout.activity_hot100);

            categoryHot100ImageButton = (ImageButton) findViewById(R.id.hot100_category_hot100_imagebutton);
            categoryKukmintvImageButton = (ImageButton) findViewById(R.id.hot100_category_kukmintv_imagebutton);
            categoryEpisode100Imagebutton = (ImageButton) findViewById(R.id.hot100_category_episode100_imagebutton);
            listView = (ListView) findViewById(R.id.hot100_listview);
            episode100Listview = (ListView) findViewById(R.id.episode100_listview);

            categoryHot100ImageButton.setOnClickListener(this);
            categoryKukmintvImageButton.setOnClickListener(this);
            categoryEpisode100Imagebutton.setOnClickListener(this);

            listView.setOnItemClickListener(this);
            episode100Listview.setOnItemClickListener(this);

            // onClick treats isSelected() as the record of which list is showing, so the hot list
            // starts out marked as the current one.
            categoryHot100ImageButton.setSelected(true);
            categoryKukmintvImageButton.setSelected(false);
            categoryEpisode100Imagebutton.setSelected(false);

            // The ad key is set before the container is bound.
            setAdlibKey(getString(R.string.adlib_key));
            AdlibAdViewContainer adView = (AdlibAdViewContainer)findViewById(R.id.adlibr_view);
            bindAdsContainer(adView);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        LogUtil.taskStack(this);
    }
    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy so that other code stops reaching this instance while it
        // is being torn down.
        instance = null;
        super.onDestroy();
        LogUtil.d();
    }
    @Override
    public void onResume() {
        super.onResume();
        try {
            LogUtil.d("onResume , programObjects = " + (programObjects == null ? null : programObjects.getArrayList().size()));
            // The first resume requests the data. Later resumes reuse what was loaded and only
            // refresh the flags that may have changed while the activity was paused.
            if(programObjects==null) {
                netReqList();
            } else {
                LogUtil.d("즐겨찾기 데이터 셋팅.");
                FavoritesArrayListUtil.checkListFavoritesState(this, listAdapter, programObjects.getArrayList());

                // Assumes episodeListAdapter exists whenever programObjects does, since the same
                // successful netResList sets both.
                ArrayList<ProgramObject> listValues =  episodeListAdapter.getList();
                ArrayList<CastObject> downloadCastList = AppApplication.getDownloadService().getDownloadCastArrayList();
                if(listValues.size()>0) {
                    if(downloadCastList.size()> 0){
                        // The inner loop clears the flag on each non-matching download and sets it
                        // and stops on a match, so an episode ends up true exactly when some
                        // download shares its cast id. With downloads [B, A], episode A goes false
                        // at B and then true at A, and episode C ends false.
                        for(ProgramObject p:listValues){
                            for(CastObject d:downloadCastList){
                                if(p.getCastId().equals(d.getCastId())){
                                    p.setClickDownload(true);
                                    break;
                                } else {
                                    p.setClickDownload(false);
                                }
                            }
                        }
                    } else {
                        // With no downloads the loops above would never run, so every flag is
                        // cleared here explicitly.
                        for(ProgramObject object: listValues){
                            object.setClickDownload(false);
                        }
                    }
                }
                // Always redraws the episode list, even when it is hidden, so the new flags show
                // when it is switched to.
                episodeListAdapter.notifyDataSetChanged();

            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        LogUtil.intent(intent);
        super.onNewIntent(intent);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        LogUtil.e("requestCode = " + requestCode + ", resultCode = " + resultCode + ", intent = " + intent);
        LogUtil.intent(intent);
    }
    @Override
    public void onBackPressed() {
        LogUtil.taskStack(this);
        // If IntroActivity is still alive, this activity simply finishes. Otherwise IntroActivity
        // is brought to the front through the parent without finishing this one.
        if (IntroActivity.getInstance() != null) {
            finish();
        } else {
            Intent i = new Intent(menuTabActivity, IntroActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            menuTabActivity.startActivity(i);
        }
    }
    @Override
    public void onClick(View v) {
        if(v.equals(categoryKukmintvImageButton)) {
            // Started through the parent with CastActivity's request code. KukminTVActivity
            // returns a menu index as its result, and that result reaches the parent.
            menuTabActivity.startActivityForResult(new Intent(this,KukminTVActivity.class), CastActivity.ACTIVITY_REQUEST_CODE);
        } else if(v.equals(categoryHot100ImageButton)) {
            // Acts only when the list is not already selected, so repeated taps on the current
            // category do nothing.
            if(categoryHot100ImageButton.isSelected()==false) {
                listView.setVisibility(View.VISIBLE);
                episode100Listview.setVisibility(View.GONE);

                categoryHot100ImageButton.setSelected(true);
                categoryEpisode100Imagebutton.setSelected(false);
            }
        } else if(v.equals(categoryEpisode100Imagebutton)) {
            if(categoryEpisode100Imagebutton.isSelected()==false) {
                listView.setVisibility(View.GONE);
                episode100Listview.setVisibility(View.VISIBLE);
                // Download flags may have changed while this list was hidden, so it is redrawn
                // when shown. Before the list has arrived there is no adapter yet.
                if(episodeListAdapter != null) {
                    episodeListAdapter.notifyDataSetChanged();
                }

                categoryHot100ImageButton.setSelected(false);
                categoryEpisode100Imagebutton.setSelected(true);
            }
        }
    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        LogUtil.d("adapterView = " + adapterView + ", view = " + view + ", position = " + position + ", id = " + id);
        // The two lists share this listener and are told apart by which AdapterView sent the
        // click.
        if(adapterView.equals(listView)) {
            ProgramObject programObject = listAdapter.getItem(position);
            LogUtil.d("selected title = " + programObject.getProgramName());
            LogUtil.d("selected id = " + programObject.getProgramId());
            LogUtil.d("selected thumb url = " + programObject.getProgramThumb());
            Intent intent = new Intent(menuTabActivity, CastActivity.class);
            // Passes the program and the hot100 menu index so CastActivity knows which tab it came
            // from.
            intent.putExtra("INTENT_EXTRA_KEY_PROGRAM_OBJECT", programObject);
            intent.putExtra("INTENT_EXTRA_KEY_SELECTED_MENU_INDEX", MenuTabActivity.MENU_HOT100_INDEX);
            menuTabActivity.startActivityForResult(intent, CastActivity.ACTIVITY_REQUEST_CODE);
            // The click is logged after CastActivity has been started.
            NetClickLog.netProgramClickLog(programObject.getProgramId());
        } else {
            /**
             * 에피소드100회 카테고리 선택한 것만 표시해주는 리스너
             */
            ProgramObject programObject= episodeListAdapter.getItem(position);
            // Copies the episode's fields into a new CastObject, because the player, the history
            // and the click log below all work with CastObject.
            CastObject castObject = new CastObject();
            castObject.setCastId(programObject.getCastId());
            castObject.setTitle(programObject.getTitle());
            castObject.setMp3Url(programObject.getMp3Url());
            castObject.setAirDate(programObject.getAirdate());
            castObject.setContentType(programObject.getContentType());
            castObject.setProgramId(programObject.getProgramId());
            castObject.setProgramTitle(programObject.getProgramName());

            if (castObject.getContentType().equalsIgnoreCase("A")) {
                /**
                 동일한 캐스트를 선택 했을 경우 해당 액티비티로 이동만 한다.
                 */
                if(AppApplication.getMediaPlayerService().getMediaPlayer()!=null && AppApplication.getMediaPlayerService().getBroadCastObject()!=null && AppApplication.getMediaPlayerService().getBroadCastObject().getCurrentCast()!=null && AppApplication.getMediaPlayerService().getBroadCastObject().getCurrentCast().getCastId().equals(castObject.getCastId())){
                    LogUtil.d("현재 재생 중인 캐스트와 같다..: " + castObject.getCastId());

                    Intent intent = new Intent(this, BroadCastActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("INTENT_EXTRA_KEY_CONTINUE",true);
                    startActivity(intent);
                    /**
                     * pause 상태라면 play 가 되도록...
                     */
                    try {
                        // Restarts playback if the player was paused. Errors are only logged,
                        // since the screen has already been opened.
                        if (AppApplication.getMediaPlayerService().getMediaPlayer().isPlaying() == false) {
                            AppApplication.getMediaPlayerService().getMediaPlayer().start();
                        }
                    } catch(Exception e) {
                        LogUtil.e(e);
                    }
                } else
                {
                    LogUtil.d("재생 중인 캐스트와 일치 하는게 없다...");
                    /**
                     * 재생중인 mediaplayerService 가 있을때 죽이고 다시 진행
                     */
                    try {
                        // A different cast was chosen, so any existing player is released first
                        // and BroadCastActivity starts from a fresh state. Failures are logged and
                        // do not stop the launch.
                        if(AppApplication.getMediaPlayerService().getMediaPlayer()!=null){
                            AppApplication.getMediaPlayerService().releaseMediaPlayer();
                        }
                    } catch(Throwable e) {
                        LogUtil.e(e);
                    }

                    /**
                     * cast 라면, seekToTime 를 조회해서 cast object 에 넣어줌
                     */
                    boolean isContinue = false;
                    int seekToTime = 0;
                    // Looks for this cast in the saved last-viewed list. The first entry with the
                    // same id supplies the seek time, which is copied into castObject.
                    LastViewCastArrayList arrayList = LastViewCastArrayListUtil.loadData(this);

                    for (CastObject saveObject : arrayList) {
                        if (saveObject.getCastId().equals(castObject.getCastId())) {
                            seekToTime = saveObject.getSeekToTime();
                            castObject.setSeekToTime(seekToTime);
                            isContinue = true;
                            break;
                        }
                    }

                    /**
                     * 이어듣기 선택에 따라 실행 되도록...
                     */
                    LogUtil.d("isCountinue = " + isContinue + ", seekToTime = " + seekToTime);
                    // Asks only when a saved entry was found and its position is above 0. A saved
                    // position of 0 plays from the start without the dialog.
                    if (isContinue && seekToTime > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("마지막 재생 위치부터 이어듣기가 가능합니다.\n이어듣기 하시겠습니까?");
                        builder.setPositiveButton("이어듣기", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Hot100Activity.this, BroadCastActivity.class);
                                intent.putExtra("INTENT_EXTRA_KEY_CAST_OBJECT", castObject);
                                startActivity(intent);
                            }
                        });

                        builder.setNegativeButton("처음부터 듣기", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Resets the copied position to 0 so BroadCastActivity starts from
                                // the beginning even though a saved position exists.
                                castObject.setSeekToTime(0);
                                Intent intent = new Intent(Hot100Activity.this, BroadCastActivity.class);
                                intent.putExtra("INTENT_EXTRA_KEY_CAST_OBJECT", castObject);
                                startActivity(intent);
                            }
                        });
                        builder.show();
                    } else {
                        Intent intent = new Intent(this, BroadCastActivity.class);
                        intent.putExtra("INTENT_EXTRA_KEY_CAST_OBJECT", castObject);
                        startActivity(intent);
                    }
                }
            } else {
                // Records the cast in the last-viewed history before handing its URL to an
                // external viewer, because this player will not track it.
                LastViewCastArrayListUtil.saveData(this, castObject);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(castObject.getMp3Url()), "video/*");
                startActivity(intent);

                MediaPlayerService mediaPlayerService = AppApplication.getMediaPlayerService();
                /**
                 * 캐스트가 재생중이면 잠시 잠시 멈추도록 한다.
                 */
                if (mediaPlayerService.getMediaPlayer() != null) {
                    LogUtil.d("receiverPlayPause::mediaPlayerService.getMediaPlayer().isPlaying() = " + mediaPlayerService.getMediaPlayer().isPlaying());
                    if (mediaPlayerService.getMediaPlayer().isPlaying()) {
                        mediaPlayerService.setUserPause(true);
                        mediaPlayerService.getMediaPlayer().pause();
                        mediaPlayerService.savePlayTime();
                        mediaPlayerService.setNotification(mediaPlayerService.getBroadCastObject().getCurrentCast().getProgramTitle(), mediaPlayerService.getBroadCastObject().getCurrentCast().getTitle(), false);
                        if(BroadCastActivity.getInstance()!=null) {
                            // onResume is called directly so that an open BroadCastActivity picks
                            // up the paused state.
                            BroadCastActivity.getInstance().onResume();
                        }
                    }
                }

            }
            // Logged for every episode click, whichever playback path was taken.
            NetClickLog.netCastClickLog(castObject.getCastId());
        }
    }

    private void	netReqList() {
        try {
            // The request is sent only when the network state is not UNKNOWN. AQuery calls
            // netResList back by name on this object, so that method has to keep its public
            // (String, JSONObject, AjaxStatus) signature.
            if (AndroidUtil.getNetworkState(this) != NetworkInfo.State.UNKNOWN) {
                LoadingDialog.show(this, false);
                aQuery.ajax(getString(R.string.api_hot100_json), JSONObject.class, this, "netResList");
            } else {
                // The no-network toast appears only when the hot100 tab is the current tab, so a
                // load from another tab stays silent.
                if(MenuTabActivity.getInstance().getTabHost().getCurrentTab()==MenuTabActivity.MENU_HOT100_INDEX) Toast.makeText(this, getString(R.string.network_unknown), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            LogUtil.e(e);
            Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Callback for the AQuery request made in netReqList, which runs with the loading dialog
     * shown.
     */
    public void netResList(String url, JSONObject json, AjaxStatus status) {

        try {
            LogUtil.d("url = " + url + "\njson = " + json);
            LogUtil.d(status);
            // Only status 200 is accepted. Any other code is thrown, so it takes the same logging
            // and toast path as a parsing error, and the finally block hides the dialog in every
            // case.
            if (status.getCode() == 200) {
                // Gson builds both the program list and the episode list from this one response.
                programObjects = (new Gson()).fromJson(json.toString(), ProgramObjects.class);
                LogUtil.d("programObjects = " + programObjects.toString());
                listAdapter = new Hot100ProgramListAdapter(this, programObjects.getArrayList());
                listView.setAdapter(listAdapter);

                /**
                 * 에피소드100회
                 */
                /**
                 * 다운로드가 되어있는지 확인하기 위한 로직
                 */
                for(ProgramObject p:programObjects.getEpisodeList()){
                    for(CastObject d:AppApplication.getDownloadService().getDownloadCastArrayList()){
                        if(p.getCastId().equals(d.getCastId())){
                            p.setClickDownload(true);
                            break;
                        }
                    }
                }
                episodeListAdapter = new Episode100ProgramListAdapter(this, programObjects.getEpisodeList());
                episode100Listview.setAdapter(episodeListAdapter);

                // Favorite state is applied after the adapter exists, because the adapter is
                // passed in.
                FavoritesArrayListUtil.checkListFavoritesState(this, listAdapter, programObjects.getArrayList());
            } else {
                throw new IOException("status.code = " + status.getCode());
            }
        } catch (Exception e) {
            LogUtil.e(e);
            Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
        } finally {
            LoadingDialog.hide();
        }
    }
}
