/*
 * Presents one fixed live radio stream. onCreate builds a ProgramObject and a one-item CastObjects
 * list from constants, loads a schedule page into the WebView when the application supplies a URL,
 * and marks the bookmark button if this program is already a favorite. Play starts
 * BroadCastActivity with that single cast, and the bookmark button toggles the favorite using the
 * button's tag as its state. The join button opens an external page. A top menu button other than
 * the current one returns its index as the result and finishes.
 */
package com.free.cast.listen.one;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.androidquery.AQuery;
import com.free.cast.listen.one.object.CastObject;
import com.free.cast.listen.one.object.CastObjects;
import com.free.cast.listen.one.object.FavoritesArrayList;
import com.free.cast.listen.one.object.ProgramObject;
import com.free.cast.listen.one.object.interfaces.MenuButtonIds;
import com.free.cast.listen.one.object.util.FavoritesArrayListUtil;
import com.elrotec.android.util.LogUtil;
import com.calteto.android.freecast.R;

import java.util.ArrayList;

public class KukminTVActivity extends Activity implements View.OnClickListener {

    /**
     * Used as the group, program and genre id and also as the cast id, so favorites and playback
     * identify this stream by it.
     */
    public static final String	KUKMIN_TV_GLOBAL_ID		= "KUKMIN_TV_GLOBAL_ID";
    public static final String	KUKMIN_TV_TITLE			= "국민TV 라디오";
    public static final String	KUKMIN_TV_COMPANY		= "kukmin.tv";


    public static KukminTVActivity		instance;
    private AQuery						aQuery;
    private WebView						scheduleWebView;
    private ImageButton					favoritesImageButton;
    private ImageButton					playImageButton;
    private ImageButton					joinImageButton;
    private ProgramObject				programObject;
    private CastObjects					castObjects;
    private ImageButton[]				menuButtons;
    /**
     * Never assigned, so it stays 0: the first menu button is highlighted and tapping it does
     * nothing.
     */
    private int							menuIndex;

    public static KukminTVActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.d("savedInstanceState = " + savedInstanceState);

        instance = this;

        try {
            setContentView(R.layout.activity_kukmintv);

            aQuery = new AQuery(this);
            // One button per id in MenuButtonIds.MENU_ID, all handled by onClick.
            menuButtons = new ImageButton[MenuButtonIds.MENU_ID.length];
            for (int i=0; i<menuButtons.length; i++) {
                menuButtons[i] = (ImageButton) findViewById(MenuButtonIds.MENU_ID[i]);
                menuButtons[i].setOnClickListener(this);
            }
            menuButtons[menuIndex].setBackgroundResource(R.drawable.top_bg_on);
            playImageButton = (ImageButton) findViewById(R.id.kukmin_play_imagebutton);
            favoritesImageButton = (ImageButton) findViewById(R.id.kukmin_bookmark_imagebutton);
            joinImageButton = (ImageButton) findViewById(R.id.kukmin_member_joins_imagebutton);
            scheduleWebView = (WebView) findViewById(R.id.kukmin_tvguide_webview);
            playImageButton.setOnClickListener(this);
            favoritesImageButton.setOnClickListener(this);
            joinImageButton.setOnClickListener(this);

            programObject = new ProgramObject();
            programObject.setGroupId(KUKMIN_TV_GLOBAL_ID);
            programObject.setProgramId(KUKMIN_TV_GLOBAL_ID);
            programObject.setGenreName(KUKMIN_TV_GLOBAL_ID);
            programObject.setProgramName(KUKMIN_TV_TITLE);
            programObject.setProgramCompany(KUKMIN_TV_COMPANY);
            programObject.setProgramUpdateDate(null);
            programObject.setNewIcon("N");

            castObjects = new CastObjects();
            CastObject c = new CastObject();
            c.setCastId(KukminTVActivity.KUKMIN_TV_GLOBAL_ID);
            c.setTitle(KukminTVActivity.KUKMIN_TV_TITLE);
            // Content type "A" is the value Hot100Activity plays in the app rather than opening
            // externally.
            c.setContentType("A");
            c.setAirDate(null);
            c.setProgramTitle(KukminTVActivity.KUKMIN_TV_TITLE);
            c.setProgramIntroduce("국민TV 미디어협동조합의 라디오 생중계 방송입니다.");
            c.setMp3Url("http://radio3.podbbang.com:80/kukmintv.mp3");
            // No saved position, so playback starts without a continue offset.
            c.setSeekToTime(0);
            ArrayList<CastObject> al = new ArrayList<CastObject>();
            al.add(c);
            castObjects.setArrayList(al);

            LogUtil.d("AppApplication.getKukminTvScheduleUrl() = " + AppApplication.getKukminTvScheduleUrl());
            // The schedule view stays empty when the application has no URL for it.
            if (AppApplication.getKukminTvScheduleUrl() != null) {
                scheduleWebView.loadUrl(AppApplication.getKukminTvScheduleUrl());
            }

            FavoritesArrayList favorites = FavoritesArrayListUtil.loadData(this);
            LogUtil.d("favorites.size() = " + favorites.size());
            // Program ids are compared after trimming. A match switches the button to its saved
            // look and sets tag "1", which controlFavoritesButton reads as "already saved".
            for (ProgramObject localProgram : favorites) {
                if (localProgram.getProgramId().trim().equals(programObject.getProgramId().trim())) {
                    favoritesImageButton.setImageResource(R.drawable.selector_bookmark_unsave);
                    favoritesImageButton.setTag("1");
                    break;
                }
            }
        } catch(Exception e) {
            LogUtil.e(e);
        }

        LogUtil.taskStack(this);
    }
    @Override
    protected void onDestroy() {
        LogUtil.d();
        // The WebView is emptied and destroyed before super.onDestroy, then nulled so it is not
        // reused.
        if (scheduleWebView != null) {
            scheduleWebView.removeAllViews();
            scheduleWebView.destroy();
            scheduleWebView = null;
        }

        instance = null;

        super.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d();
    }
    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d();
    }

    @Override
    public void onClick(View v) {
        LogUtil.d("v = " + v);
        try {
            if (v.equals(playImageButton)) {
                Intent intent = new Intent(this, BroadCastActivity.class);
                // Passes the single cast built in onCreate, which is the only entry in the list.
                intent.putExtra(BroadCastActivity.INTENT_EXTRA_KEY_CAST_OBJECT, castObjects.getArrayList().get(0));
                startActivity(intent);
            } else if (v.equals(favoritesImageButton)) {
                controlFavoritesButton();
            } else if (v.equals(joinImageButton)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse( "http://kukmin.tv/member/union.php" ));
                startActivity(intent);
            } else {
                // Tapping the current menu index does nothing. Any other index is returned with
                // RESULT_OK and the activity finishes, so the parent that started this screen for
                // a result can switch to that menu.
                for (int i=0; i<menuButtons.length; i++) {
                    if(v.equals(menuButtons[i])) {
                        if(menuIndex==i) break;
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_EXTRA_KEY_SELECTED_MENU_INDEX", i);
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            // Throwable is caught, so any error from a click is only logged.
            LogUtil.e(e);
        }
    }
    /**
     * Tag "0" means not saved. In that case it saves the program and moves to "1" only if saveData
     * reports success. Any other tag removes the favorite by program id and resets to "0"
     * unconditionally.
     */
    private void controlFavoritesButton() {
        LogUtil.d("favoritesImageButton.getTag() = " + favoritesImageButton.getTag());
        String tag = (String) favoritesImageButton.getTag();
        LogUtil.d("tag = " + tag);
        if (tag.equals("0")) {
            if (FavoritesArrayListUtil.saveData(this, programObject)) {
                favoritesImageButton.setImageResource(R.drawable.selector_bookmark_unsave);
                favoritesImageButton.setTag("1");
            }
        } else {
            FavoritesArrayListUtil.removeData(this, programObject.getProgramId());
            favoritesImageButton.setImageResource(R.drawable.selector_bookmark_save);
            favoritesImageButton.setTag("0");
        }
    }
}
