/*
 * Runs the playback screen for a cast through the app-wide MediaPlayerService. onCreate registers
 * this activity as the service's listener, then reads the intent extras to decide one of four
 * things: load a new cast, resync with a cast already playing, shut playback down, or load the
 * cast passed in. Button presses become service calls. The service reports start, completion,
 * error and finished seeks back through the listener methods, and on completion the play mode
 * picks the next step. While the screen is in the foreground, a one-second Timer copies the
 * player's position, duration and buffering into the seek bar and time labels, and seek bar drags
 * set fields that the timer respects. A static instance lets other screens reach the live
 * activity, and each resume shows a random banner from the application's banner list.
 */
package com.free.cast.listen.one;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.free.cast.listen.one.net.log.NetClickLog;
import com.free.cast.listen.one.object.BannerObject;
import com.free.cast.listen.one.object.CastObject;
import com.free.cast.listen.one.object.ProgramObject;
import com.free.cast.listen.one.object.util.LastViewCastArrayListUtil;
import com.free.cast.listen.one.service.MediaPlayerService;
import com.free.cast.listen.one.service.MediaPlayerServiceListener;
import com.mocoplex.adlib.AdlibActivity;
import com.mocoplex.adlib.AdlibAdViewContainer;
import com.elrotec.android.ui.LoadingDialog;
import com.elrotec.android.util.AndroidUtil;
import com.elrotec.android.util.DateUtil;
import com.elrotec.android.util.LogUtil;
import com.calteto.android.freecast.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Single playback screen. mediaPlayerService is fetched once in onCreate and used without null
 * checks everywhere except the timer. Most handlers catch and log any failure instead of letting
 * it reach the framework.
 */
public class BroadCastActivity extends AdlibActivity implements View.OnClickListener, MediaPlayerServiceListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Intent extra keys used by this screen. The playlist-button flag is written as true when the
     * list screen is opened from here, and the ordering value is copied unchanged from the
     * incoming intent into that outgoing intent.
     */
    public static final String INTENT_EXTRA_KEY_BORAD_CAST_PLAYLIST_BUTTON = "INTENT_EXTRA_KEY_BORAD_CAST_PLAYLIST_BUTTON";
    public static final String INTENT_EXTRA_KEY_CAST_ACTIVITY_LIST_ORDERING = "INTENT_EXTRA_KEY_CAST_ACTIVITY_LIST_ORDERING";
    public static final String INTENT_EXTRA_KEY_CAST_OBJECT = "INTENT_EXTRA_KEY_CAST_OBJECT";
    public static final String INTENT_EXTRA_KEY_CONTINUE = "INTENT_EXTRA_KEY_CONTINUE";

    /**
     * instance
     */
    private static BroadCastActivity instance;

    /**
     * java-class
     */
    private AQuery aQuery;
    /**
     * The same service object is shared across the app. Player and cast state live there, not in
     * this activity.
     */
    private MediaPlayerService mediaPlayerService;
    /**
     * Used only to pick a banner index on each resume.
     */
    private Random random;
    /**
     * Null when no refresh timer runs. Only startTimer creates one, and stopTimer cancels and
     * clears it.
     */
    private Timer timer;

    /**
     * 컨트롤하는 이미지 뷰 or 버튼
     */
    private ImageButton playImageButton;
    private ImageButton prevImageButton;
    private ImageButton nextImageButton;
    private ImageButton modeImageButton;
    private ImageButton reservationTerminateImageButton;
    private ImageButton golistImageButton;
    private ImageButton seekTenSecBeforeImageButton;
    private ImageButton seekTenSecAfterImageButton;
    private ImageView bannerImageView;
    private TextView programTitleTextView;
    private TextView castTitleTextView;
    private TextView currentTimeTextView;
    private TextView totalTimeTextView;
    private SeekBar seekBar;

    /**
     * activity state
     */
    private boolean isActivityBackground;
    /**
     * True from the first user-driven progress change until the drag ends. While it is true, the
     * timer leaves the bar's progress and max alone so the thumb stays under the finger.
     */
    private boolean isSeekBarFromUser;
    /**
     * Position in milliseconds picked by the drag, since the bar's max is the duration in
     * milliseconds. It is reset to 0 after the seek.
     */
    private int seekBarUserProgress;
    /**
     * Kept only to be passed on to CastActivity by the playlist button. It is null when the extra
     * is absent.
     */
    private String castActivityOrdering;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set right after super.onCreate, so getInstance returns this screen even if a later step
        // in onCreate throws.
        BroadCastActivity.instance = this;
        LogUtil.d("savedInstanceState = " + savedInstanceState);
        LogUtil.intent(getIntent());
        // All setup sits in one try block. An exception anywhere is only logged, and every step
        // after it is skipped, including binding the ad container.
        try {
            setContentView(R.layout.activity_broard_cast);

			/*net*/
            this.aQuery = new AQuery(this);

			/*class*/
            this.random = new Random();

			/*view*/
            this.programTitleTextView = (TextView) findViewById(R.id.broadcast_programe_title_textview);
            this.castTitleTextView = (TextView) findViewById(R.id.broadcast_cast_title_textview);
            this.currentTimeTextView = (TextView) findViewById(R.id.broadcast_current_time_textview);
            this.totalTimeTextView = (TextView) findViewById(R.id.broadcast_total_time_textview);
            this.seekBar = (SeekBar) findViewById(R.id.broadcast_seekbar);
            this.reservationTerminateImageButton = (ImageButton) findViewById(R.id.broadcast_terminate_reservation_imagebutton);
            this.prevImageButton = (ImageButton) findViewById(R.id.broadcast_prev_imagebutton);
            this.playImageButton = (ImageButton) findViewById(R.id.broadcast_play_imagebutton);
            this.nextImageButton = (ImageButton) findViewById(R.id.broadcast_next_imagebutton);
            this.modeImageButton = (ImageButton) findViewById(R.id.broadcast_play_mode_imagebutton);
            this.seekTenSecBeforeImageButton = (ImageButton) findViewById(R.id.broadcast_10sec_before_imagebutton);
            this.seekTenSecAfterImageButton = (ImageButton) findViewById(R.id.broadcast_10sec_after_imagebutton);
            this.bannerImageView = (ImageView) findViewById(R.id.broadcast_activity_banner_imageview);
            this.golistImageButton = (ImageButton) findViewById(R.id.broadcast_golist_imagebutton);
            this.programTitleTextView.setOnClickListener(this);
            this.seekBar.setOnSeekBarChangeListener(this);
            this.reservationTerminateImageButton.setOnClickListener(this);
            this.prevImageButton.setOnClickListener(this);
            this.playImageButton.setOnClickListener(this);
            this.nextImageButton.setOnClickListener(this);
            this.modeImageButton.setOnClickListener(this);
            this.seekTenSecBeforeImageButton.setOnClickListener(this);
            this.seekTenSecAfterImageButton.setOnClickListener(this);
            this.bannerImageView.setOnClickListener(this);
            this.golistImageButton.setOnClickListener(this);

			/*mediaplayerservice set, start media*/
            this.mediaPlayerService = AppApplication.getMediaPlayerService();
            LogUtil.d("mediaPlayerService = " + this.mediaPlayerService);
            this.mediaPlayerService.setMediaPlayerServiceListener(this);
            switch (this.mediaPlayerService.getPlayMode()) {
                case ONE_END:
                    this.modeImageButton.setBackgroundResource(R.drawable.selector_broadcast_playmode_one_end_btn);
                    break;

                case ENDLESS:
                    this.modeImageButton.setBackgroundResource(R.drawable.selector_broadcast_playmode_endless_btn);
                    break;

                case ONE_REPLAY:
                    this.modeImageButton.setBackgroundResource(R.drawable.selector_broadcast_playmode_one_replay_btn);
                    break;

                case ENDLESS_DESC:
                    this.modeImageButton.setBackgroundResource(R.drawable.selector_broadcast_playmode_endless_desc_btn);
                    break;
            }

			/*intent*/
            boolean isDownloadNotificationExtra = getIntent().getBooleanExtra("INTENT_EXTRA_DOWNLOAD_NOTIFICATION", false);
            boolean isNotificationExtra = getIntent().getBooleanExtra("INTENT_EXTRA_NOTIFICATION", false);
            boolean isNotificationExitExtra = getIntent().getBooleanExtra("INTENT_EXTRA_NOTIFICATION_EXIT", false);
            boolean isContinue = getIntent().getBooleanExtra(INTENT_EXTRA_KEY_CONTINUE, false);
            // Read once here and reused by the playlist button later.
            this.castActivityOrdering = getIntent().getStringExtra(INTENT_EXTRA_KEY_CAST_ACTIVITY_LIST_ORDERING);

            LogUtil.e("isDownloadNotificationExtra = " + isDownloadNotificationExtra);
            LogUtil.e("isNotificationExtra = " + isNotificationExtra);
            LogUtil.e("isNotificationExitExtra = " + isNotificationExitExtra);
            LogUtil.e("isContinue = " + isContinue);

			/*intent extra handling*/
            if (isDownloadNotificationExtra) {
                CastObject extraIntentCast = (CastObject) getIntent().getSerializableExtra("INTENT_EXTRA_DOWNLOAD_NOTIFICATION_CAST");

                // The current player is released before the request so the old stream stops. The
                // new request starts at the cast's stored seek time. The bar shows a 0-of-100
                // placeholder until the timer sets the real duration as max.
                mediaPlayerService.releaseMediaPlayer();
                LogUtil.d("extraIntentCast.getSeekToTime() = " + extraIntentCast.getSeekToTime());
                mediaPlayerService.netReqBroadCast(extraIntentCast, extraIntentCast.getSeekToTime());
                this.castTitleTextView.setText("캐스트 로딩 중입니다.");
                this.programTitleTextView.setText(extraIntentCast.getProgramTitle());
                this.seekBar.setProgress(0);
                this.seekBar.setSecondaryProgress(0);
                this.seekBar.setMax(100);
                this.currentTimeTextView.setText("00:00");
                this.totalTimeTextView.setText("00:00");
                // Records the cast in the list of recently viewed casts.
                LastViewCastArrayListUtil.saveData(BroadCastActivity.this, extraIntentCast);
            } else if (isNotificationExtra || isContinue) {
                LogUtil.d("NOTIFICATION MediaPlayerService.INTENT_EXTRA_NOTIFICATION || isContinue");

                // Nothing is loaded on this path. The screen is only brought into line with the
                // player and cast the service already holds, so reopening from the notification
                // does not restart playback.
                try {

                    LogUtil.i("mediaPlayerService.getMediaPlayer() = " + mediaPlayerService.getMediaPlayer());
                    if (mediaPlayerService.getMediaPlayer() != null) {
                        LogUtil.i("mediaPlayerService.getMediaPlayer().isPlaying() = " + mediaPlayerService.getMediaPlayer().isPlaying());
                        LogUtil.i("mediaPlayerService.getMediaPlayer().getCurrentPosition() = " + mediaPlayerService.getMediaPlayer().getCurrentPosition());
                        LogUtil.i("mediaPlayerService.getMediaPlayer().getDuration() = " + mediaPlayerService.getMediaPlayer().getDuration());
                        try {
                            if (mediaPlayerService.getMediaPlayer().isPlaying()) {
                                playImageButton.setBackgroundResource(R.drawable.selector_broadcast_pause_btn);
                            } else {
                                playImageButton.setBackgroundResource(R.drawable.selector_broadcast_play_btn);
                            }
                            int position = mediaPlayerService.getMediaPlayer().getCurrentPosition();
                            int duration = mediaPlayerService.getMediaPlayer().getDuration();
                            // Max is the duration and progress the position, both in milliseconds.
                            // At 65000 of 180000 ms the thumb sits at about 36% of the bar.
                            seekBar.setMax(duration);
                            seekBar.setSecondaryProgress(0);
                            seekBar.setProgress(position);
                            currentTimeTextView.setText(DateUtil.getTimeFormatString(position));
                            totalTimeTextView.setText(DateUtil.getTimeFormatString(duration));
                        } catch (Exception e) {
                            LogUtil.e(e);
                            seekBar.setProgress(0);
                            seekBar.setSecondaryProgress(0);
                            seekBar.setMax(100);
                        }
                    }

                    // Titles are filled only when the service holds a broadcast object. Otherwise
                    // the labels keep whatever the layout set.
                    LogUtil.d("mediaPlayerService.getBroadCastObject() = " + mediaPlayerService.getBroadCastObject());
                    if (mediaPlayerService.getBroadCastObject() != null) {
                        programTitleTextView.setText(mediaPlayerService.getBroadCastObject().getCurrentCast().getProgramTitle());
                        castTitleTextView.setText(mediaPlayerService.getBroadCastObject().getCurrentCast().getTitle());
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            } else if (isNotificationExitExtra) {
                LogUtil.d("NOTIFICATION MediaPlayerService.INTENT_EXTRA_NOTIFICATION_EXIT");
                // The play time is saved before stopping, so the position is stored while the
                // player still reports it.
                mediaPlayerService.savePlayTime();
                try {
                    if (mediaPlayerService.getMediaPlayer().isPlaying()) {
                        mediaPlayerService.getMediaPlayer().stop();
                    }
                    mediaPlayerService.removeNotification();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                // Returning here skips the ad setup at the end of onCreate, so no ad container is
                // bound on the exit path.
                startActivity(new Intent(BroadCastActivity.this, TerminateActivity.class));
                return;
            } else {
                // Default launch. The player is always released, even when no cast was passed. In
                // that case the screen shows the no-cast text with a zeroed bar and labels, and
                // nothing is saved to the recent list.
                CastObject extraIntentCast = (CastObject) getIntent().getSerializableExtra(BroadCastActivity.INTENT_EXTRA_KEY_CAST_OBJECT);
                mediaPlayerService.releaseMediaPlayer();
                if (extraIntentCast != null) {
                    LogUtil.d("extraIntentCast.getSeekToTime() = " + extraIntentCast.getSeekToTime());
                    mediaPlayerService.netReqBroadCast(extraIntentCast, extraIntentCast.getSeekToTime());
                    this.castTitleTextView.setText("캐스트 로딩 중입니다.");
                    this.programTitleTextView.setText(extraIntentCast.getProgramTitle());
                } else {
                    this.castTitleTextView.setText("재생중인 캐스트가 없습니다.");
                }
                this.seekBar.setProgress(0);
                this.seekBar.setSecondaryProgress(0);
                this.seekBar.setMax(100);
                this.currentTimeTextView.setText("00:00");
                this.totalTimeTextView.setText("00:00");
                if (extraIntentCast != null) {
                    LastViewCastArrayListUtil.saveData(BroadCastActivity.this, extraIntentCast);
                }
            }

            // Reached only when no earlier step threw and the exit branch did not return.
            setAdlibKey(getString(R.string.adlib_key));
            AdlibAdViewContainer adView = (AdlibAdViewContainer) this.findViewById(R.id.adlibr_view);
            this.bindAdsContainer(adView);

        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d();
        // Cleared so that getInstance returns null once this screen is destroyed.
        BroadCastActivity.instance = null;
    }

    /**
     * Returns the live activity, or null before onCreate and after onDestroy.
     */
    public static BroadCastActivity getInstance() {
        return instance;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.d();
        try {
            // Each resume shows a new random banner and starts a fresh timer. The background flag
            // is read only inside the runnable posted to the UI thread, which runs after this
            // method returns, so clearing the flag after startTimer is enough.
            this.changeBannerImageView();
            this.startTimer();
            this.isActivityBackground = false;
            // The reservation icon follows whether the timer in ReservationTerminateActivity is
            // active. That can change while this screen is hidden, so it is checked on every
            // resume.
            if (ReservationTerminateActivity.getInstance() != null && ReservationTerminateActivity.getInstance().isTerminateTimerActive()) {
                this.reservationTerminateImageButton.setImageResource(R.drawable.btn_reserve_end_on);
            } else {
                this.reservationTerminateImageButton.setImageResource(R.drawable.selector_broadcast_terminate_reservation_btn);
            }
            // Play and mode icons are refreshed only when a player exists. Without one, they keep
            // whatever onCreate or the last callback set.
            if (this.mediaPlayerService.getMediaPlayer() != null) {
                if (this.mediaPlayerService.getMediaPlayer().isPlaying()) {
                    this.playImageButton.setBackgroundResource(R.drawable.selector_broadcast_pause_btn);
                } else {
                    this.playImageButton.setBackgroundResource(R.drawable.selector_broadcast_play_btn);
                }

                /*set play mode*/
                switch (this.mediaPlayerService.getPlayMode()) {
                    case ONE_END:
                        this.modeImageButton.setBackgroundResource(R.drawable.selector_broadcast_playmode_one_end_btn);
                        break;

                    case ENDLESS:
                        this.modeImageButton.setBackgroundResource(R.drawable.selector_broadcast_playmode_endless_btn);
                        break;

                    case ONE_REPLAY:
                        this.modeImageButton.setBackgroundResource(R.drawable.selector_broadcast_playmode_one_replay_btn);
                        break;

                    case ENDLESS_DESC:
                        this.modeImageButton.setBackgroundResource(R.drawable.selector_broadcast_playmode_endless_desc_btn);
                        break;
                }
            }
        } catch (Throwable ex) {
            LogUtil.e(ex);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d();
        // The timer is cancelled while hidden. isActivityBackground also stops any tick already
        // posted to the UI thread from touching the views.
        this.stopTimer();
        this.isActivityBackground = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogUtil.intent(intent);
        if (intent != null) {
            // Only the exit extra is acted on. setIntent is not called, so getIntent keeps
            // returning the intent that created this screen.
            boolean isExitExtra = intent.getBooleanExtra("INTENT_EXTRA_NOTIFICATION_EXIT", false);
            LogUtil.d("isExitExtra = " + isExitExtra);
            // Exit here releases the player, which saves the play time first, and removes the
            // notification.
            if (isExitExtra) {
                mediaPlayerService.releaseMediaPlayer();
                mediaPlayerService.removeNotification();
                startActivity(new Intent(BroadCastActivity.this, TerminateActivity.class));
            }
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results from started activities are only logged.
        super.onActivityResult(requestCode, resultCode, intent);
        LogUtil.e("requestCode = " + requestCode + ", resultCode = " + resultCode + ", intent = " + intent);
        LogUtil.intent(intent);
    }

    @Override
    public void onBackPressed() {
        LogUtil.taskStack(this);
        try {
            // With no player left, the notification is removed before leaving. While a player
            // exists, its notification stays.
            if (mediaPlayerService.getMediaPlayer() == null) {
                mediaPlayerService.removeNotification();
            }
        } catch (Throwable e) {
            LogUtil.e(e);
        }
        // When no CastActivity instance is alive and the network state is not UNKNOWN, back brings
        // MenuTabActivity to the front (reordered if it is already in the task) and finishes this
        // screen. Otherwise the default back behaviour applies.
        if (CastActivity.getInstance() == null && AndroidUtil.getNetworkState(this) != NetworkInfo.State.UNKNOWN) {
            Intent i = new Intent(BroadCastActivity.this, MenuTabActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        LogUtil.d("v = " + v);
        // The program title acts as a second playlist button. Views are matched by equals on the
        // stored fields, and a view not listed here does nothing.
        if (v.equals(this.golistImageButton) || v.equals(this.programTitleTextView)) {
            this.onClickGoPlayListImageButton();
        } else if (v.equals(this.reservationTerminateImageButton)) {
            this.onClickReservationTerminate();
        } else if (v.equals(this.prevImageButton)) {
            this.onClickPrevImageButton();
        } else if (v.equals(this.playImageButton)) {
            this.onClickPlayImageButton();
        } else if (v.equals(this.nextImageButton)) {
            this.onClickNextImageButton();
        } else if (v.equals(this.modeImageButton)) {
            this.onClickModeImageButton();
        } else if (v.equals(this.seekTenSecBeforeImageButton)) {
            this.onClickSeekTenSecBeforeImageButton();
        } else if (v.equals(this.seekTenSecAfterImageButton)) {
            this.onClickSeekTenSecAfterImageButton();
        } else if (v.equals(this.bannerImageView)) {
            this.onClickBannerImageView();
        }
    }

    /**
     * 예약종료
     */
    private void onClickReservationTerminate() {
        LogUtil.d();
        try {
            startActivity(new Intent(BroadCastActivity.this, ReservationTerminateActivity.class));
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * 재생목록
     */
    private void onClickGoPlayListImageButton() {
        LogUtil.d();

        // Any existing list screen is finished first, so the one started below is a new instance
        // carrying this screen's extras.
        if (CastActivity.getInstance() != null) {
            CastActivity.getInstance().finish();
        }

        try {

            // Without a broadcast object, the menu opens on the MENU_MYCAST_INDEX tab. Otherwise a
            // ProgramObject holding only the current cast's program id and program title is built
            // for CastActivity.
            if (mediaPlayerService.getBroadCastObject() == null) {
                Intent intent = new Intent(BroadCastActivity.this, MenuTabActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("INTENT_EXTRA_KEY_MENU_MOVE", MenuTabActivity.MENU_MYCAST_INDEX);
                startActivity(intent);
            } else {
                CastObject castObject = mediaPlayerService.getBroadCastObject().getCurrentCast();
                ProgramObject programObject = new ProgramObject();
                programObject.setProgramId(castObject.getProgramId());
                programObject.setProgramName(castObject.getProgramTitle());

                Intent intent = new Intent(BroadCastActivity.this, CastActivity.class);
                intent.putExtra(BroadCastActivity.INTENT_EXTRA_KEY_BORAD_CAST_PLAYLIST_BUTTON, true);
                intent.putExtra("INTENT_EXTRA_KEY_PROGRAM_OBJECT", programObject);
                intent.putExtra("INTENT_EXTRA_KEY_SELECTED_MENU_INDEX", MenuTabActivity.MENU_MYCAST_INDEX);
                intent.putExtra(BroadCastActivity.INTENT_EXTRA_KEY_CAST_ACTIVITY_LIST_ORDERING, castActivityOrdering);
                startActivity(intent);
            }
            // This screen finishes after starting the next one. If anything before this line
            // threw, the catch logs it and the screen stays open.
            finish();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * 이전캐스트
     */
    public void onClickPrevImageButton() {
        try {
            // A missing broadcast object or previous cast is turned into a NullPointerException,
            // so the catch below shows the no-previous-cast toast. The same catch also handles a
            // failure in the request itself.
            if (mediaPlayerService.getBroadCastObject() == null || mediaPlayerService.getBroadCastObject().getPrevCast() == null) {
                throw new NullPointerException();
            }
            // The previous cast always starts from 0, not from a stored seek time, and the click
            // is logged with that cast's id.
            mediaPlayerService.netReqBroadCast(mediaPlayerService.getBroadCastObject().getPrevCast(), 0);
            this.castTitleTextView.setText("캐스트 로딩 중입니다.");
            NetClickLog.netCastClickLog(mediaPlayerService.getBroadCastObject().getPrevCast().getCastId());
        } catch (Exception e) {
            LogUtil.e(e);
            Toast.makeText(this, "이전 캐스트가 없습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 플레이
     */
    public void onClickPlayImageButton() {
        LogUtil.d("mediaPlayerService.getMediaPlayer() = " + mediaPlayerService.getMediaPlayer());
        try {
            if (mediaPlayerService.getMediaPlayer() != null) {
                LogUtil.d("mediaPlayerService.getMediaPlayer().isPlaying() = " + mediaPlayerService.getMediaPlayer().isPlaying());
                // Playing: the user-pause flag marks this as a deliberate pause, which the resume
                // branch below and onStopTrackingTouch both check. The play time is saved after
                // pausing.
                if (mediaPlayerService.getMediaPlayer().isPlaying()) {
                    mediaPlayerService.setUserPause(true);
                    mediaPlayerService.getMediaPlayer().pause();
                    this.playImageButton.setBackgroundResource(R.drawable.selector_broadcast_play_btn);
                    mediaPlayerService.savePlayTime();
                } else {
                    // Not playing with the flag set means the player resumes in place. Not playing
                    // without the flag, for example after a completion, means the current cast is
                    // requested again from 0.
                    if (mediaPlayerService.getUserPause()) {
                        mediaPlayerService.setUserPause(false);
                        mediaPlayerService.getMediaPlayer().start();
                        this.playImageButton.setBackgroundResource(R.drawable.selector_broadcast_pause_btn);
                    } else {
                        mediaPlayerService.netReqBroadCast(mediaPlayerService.getBroadCastObject().getCurrentCast(), 0);
                    }
                }
                // The notification is rebuilt from the current cast's titles and from whatever
                // isPlaying reports after the branch above.
                mediaPlayerService.setNotification(mediaPlayerService.getBroadCastObject().getCurrentCast().getProgramTitle(), mediaPlayerService.getBroadCastObject().getCurrentCast().getTitle(), mediaPlayerService.getMediaPlayer().isPlaying());
            } else {
                // No player at all: the current cast is requested from 0 and the click is logged.
                // With no broadcast object this line throws, and the catch only logs it.
                mediaPlayerService.netReqBroadCast(mediaPlayerService.getBroadCastObject().getCurrentCast(), 0);
                this.castTitleTextView.setText("캐스트 로딩 중입니다.");
                NetClickLog.netCastClickLog(mediaPlayerService.getBroadCastObject().getCurrentCast().getCastId());
            }
        } catch (Throwable e) {
            LogUtil.e(e);
        }
    }

    /**
     * 다음캐스트
     */
    public void onClickNextImageButton() {
        try {
            // Same scheme as the previous button, but using getNextCast and the no-next-cast
            // toast.
            if (mediaPlayerService.getBroadCastObject() == null || mediaPlayerService.getBroadCastObject().getNextCast() == null) {
                throw new NullPointerException();
            }
            mediaPlayerService.netReqBroadCast(mediaPlayerService.getBroadCastObject().getNextCast(), 0);
            this.castTitleTextView.setText("캐스트 로딩 중입니다.");
            NetClickLog.netCastClickLog(mediaPlayerService.getBroadCastObject().getNextCast().getCastId());
        } catch (Exception e) {
            LogUtil.e(e);
            Toast.makeText(this, "다음 캐스트가 없습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 모드변경
     */
    public void onClickModeImageButton() {
        try {
            // changedPlayMode advances the mode inside the service. The icon and toast text are
            // then chosen from the mode the service reports, so the order of modes is decided
            // there.
            mediaPlayerService.changedPlayMode();
            String msg = "";
            switch (mediaPlayerService.getPlayMode()) {
                case ONE_END:
                    this.modeImageButton.setBackgroundResource(R.drawable.selector_broadcast_playmode_one_end_btn);
                    msg = "현재 캐스트만 재생 합니다.";
                    break;

                case ENDLESS:
                    this.modeImageButton.setBackgroundResource(R.drawable.selector_broadcast_playmode_endless_btn);
                    msg = "최신 방송순 연속재생 합니다.";
                    break;

                case ONE_REPLAY:
                    this.modeImageButton.setBackgroundResource(R.drawable.selector_broadcast_playmode_one_replay_btn);
                    msg = "현재 캐스트를 반복 재생합니다.";
                    break;

                case ENDLESS_DESC:
                    this.modeImageButton.setBackgroundResource(R.drawable.selector_broadcast_playmode_endless_desc_btn);
                    msg = "이전 방송순 연속재생 합니다.";
                    break;
            }
            LogUtil.d("mediaPlayerService.getPlayMode() = " + mediaPlayerService.getPlayMode());
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            // Runs after the icon and toast have already changed. With no player or broadcast
            // object it throws and is logged, so only the notification is left as it was.
            mediaPlayerService.setNotification(mediaPlayerService.getBroadCastObject().getCurrentCast().getProgramTitle(), mediaPlayerService.getBroadCastObject().getCurrentCast().getTitle(), mediaPlayerService.getMediaPlayer().isPlaying());
        } catch (Throwable e) {
            LogUtil.e(e);
        }
    }

    /**
     * 10초 앞
     */
    private void onClickSeekTenSecBeforeImageButton() {
        LogUtil.d();
        try {
            if (mediaPlayerService.getMediaPlayer() != null) {
                // Moves back 10000 ms, floored at 0. At 25000 ms it seeks to 15000. At 7000 ms it
                // seeks to 0, because 7000 - 10000 is not above 0.
                int current = mediaPlayerService.getMediaPlayer().getCurrentPosition();
                int moveSeek = 0;
                if (current - 10000 > 0) {
                    moveSeek = current - 10000;
                }
                mediaPlayerService.getMediaPlayer().seekTo(moveSeek);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * 10초 뒤
     */
    private void onClickSeekTenSecAfterImageButton() {
        LogUtil.d();
        try {
            if (mediaPlayerService.getMediaPlayer() != null) {
                // Moves forward 10000 ms, capped at the duration. With 60000 ms total, 30000 goes
                // to 40000, and 55000 goes to 60000 because 65000 is not below the duration.
                int current = mediaPlayerService.getMediaPlayer().getCurrentPosition();
                int moveSeek = mediaPlayerService.getMediaPlayer().getDuration();
                if (current + 10000 < moveSeek) {
                    moveSeek = current + 10000;
                }
                mediaPlayerService.getMediaPlayer().seekTo(moveSeek);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * 배너 클릭
     */
    private void onClickBannerImageView() {
        // Only logs. Opening the banner's link is handled by the listener set in
        // changeBannerImageView.
        try {
            LogUtil.d("banner click");
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    public void onMediaPlayerServiceStart() {
        LogUtil.d();
        // The service has started a cast. The loading dialog is hidden, the timer is restarted so
        // the bar follows the new player, and the titles come from the now current cast.
        LoadingDialog.hide();
        stopTimer();
        startTimer();
        this.playImageButton.setBackgroundResource(R.drawable.selector_broadcast_pause_btn);
        this.programTitleTextView.setText(mediaPlayerService.getBroadCastObject().getCurrentCast().getProgramTitle());
        this.castTitleTextView.setText(mediaPlayerService.getBroadCastObject().getCurrentCast().getTitle());
    }

    @Override
    public void onMediaPlayerServiceCompletion() {
        // Completion hides the dialog, stops the timer and resets position and bar to zero, though
        // not the total time. The play mode then decides what follows.
        LogUtil.d();
        try {
            LoadingDialog.hide();
            stopTimer();
            this.currentTimeTextView.setText(DateUtil.getTimeFormatString(0L));
            this.seekBar.setProgress(0);
            this.seekBar.setSecondaryProgress(0);
            this.playImageButton.setBackgroundResource(R.drawable.selector_broadcast_play_btn);
            LogUtil.d("mediaPlayerService.getPlayMode() = " + mediaPlayerService.getPlayMode());
            LogUtil.d("mediaPlayerService.getMediaPlayer() = " + mediaPlayerService.getMediaPlayer());
            LogUtil.d("mediaPlayerService.getBroadCastObject() = " + mediaPlayerService.getBroadCastObject());
            LogUtil.d("mediaPlayerService.getBroadCastObject().getNextCast() = " + mediaPlayerService.getBroadCastObject().getNextCast());
            switch (mediaPlayerService.getPlayMode()) {
                // ONE_END stays stopped and only switches the notification to not playing.
                case ONE_END:
                    mediaPlayerService.setNotification(mediaPlayerService.getBroadCastObject().getCurrentCast().getProgramTitle(), mediaPlayerService.getBroadCastObject().getCurrentCast().getTitle(), false);
                    Toast.makeText(BroadCastActivity.this, "현재 캐스트 재생이 완료되었습니다.", Toast.LENGTH_SHORT).show();
                    break;

                // ENDLESS moves to getNextCast and ENDLESS_DESC to getPrevCast, each starting from
                // 0. When that neighbour is missing, both only update the notification and show
                // the same end-of-list toast.
                case ENDLESS:
                    try {
                        if (mediaPlayerService.getBroadCastObject() != null && mediaPlayerService.getBroadCastObject().getNextCast() != null) {
                            mediaPlayerService.netReqBroadCast(mediaPlayerService.getBroadCastObject().getNextCast(), 0);
                            this.castTitleTextView.setText("캐스트 로딩 중입니다.");
                        } else {
                            mediaPlayerService.setNotification(mediaPlayerService.getBroadCastObject().getCurrentCast().getProgramTitle(), mediaPlayerService.getBroadCastObject().getCurrentCast().getTitle(), false);
                            Toast.makeText(BroadCastActivity.this, "캐스트 재생이 완료되었으며, 다음 캐스트가 없습니다.", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                        Toast.makeText(BroadCastActivity.this, "캐스트가 없습니다.", Toast.LENGTH_SHORT).show();
                    }
                    break;

                // ONE_REPLAY requests the same cast again from position 0, restarting it from the
                // top.
                case ONE_REPLAY:
                    mediaPlayerService.netReqBroadCast(mediaPlayerService.getBroadCastObject().getCurrentCast(), 0);
                    break;

                case ENDLESS_DESC:
                    try {
                        if (mediaPlayerService.getBroadCastObject() != null && mediaPlayerService.getBroadCastObject().getPrevCast() != null) {
                            mediaPlayerService.netReqBroadCast(mediaPlayerService.getBroadCastObject().getPrevCast(), 0);
                            this.castTitleTextView.setText("캐스트 로딩 중입니다.");
                        } else {
                            mediaPlayerService.setNotification(mediaPlayerService.getBroadCastObject().getCurrentCast().getProgramTitle(), mediaPlayerService.getBroadCastObject().getCurrentCast().getTitle(), false);
                            Toast.makeText(BroadCastActivity.this, "캐스트 재생이 완료되었으며, 다음 캐스트가 없습니다.", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                        Toast.makeText(BroadCastActivity.this, "캐스트가 없습니다.", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        } catch (Throwable e) {
            LogUtil.e(e);
        }
    }

    @Override
    public void onMediaPlayerServiceError() {
        LogUtil.d();
        try {
            // An error leaves a stopped display: timer off, play icon shown, current time at zero.
            // The seek bar itself is left as it was.
            LoadingDialog.hide();
            stopTimer();
            this.playImageButton.setBackgroundResource(R.drawable.selector_broadcast_play_btn);
            this.currentTimeTextView.setText(DateUtil.getTimeFormatString(0L));
            Toast.makeText(this, "캐스트 재생 중 오류가 발생했습니다.\n잠시 후 다시 이용해 주세요.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    public void onMediaPlayerServiceSeekComplete() {
        LogUtil.d();
        try {
            // Starts playback whatever triggered the seek, without checking the user-pause flag.
            mediaPlayerService.getMediaPlayer().start();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user changes are recorded. The timer's own setProgress calls arrive with fromUser
        // false and are ignored. The label follows the finger, so progress 95000 shows the
        // formatted 95 seconds.
        if (fromUser) {
            LogUtil.d("seekBar = " + seekBar + ", progress = " + progress + ", fromUser = " + fromUser);
            this.isSeekBarFromUser = fromUser;
            this.seekBarUserProgress = progress;
            this.currentTimeTextView.setText(DateUtil.getTimeFormatString(this.seekBarUserProgress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        LogUtil.d("seekBar = " + seekBar);
        try {
            if (mediaPlayerService.getMediaPlayer() != null) {
                // The player is paused for the drag. It restarts through the seek complete
                // callback after onStopTrackingTouch seeks, or there at once when nothing moved.
                mediaPlayerService.getMediaPlayer().pause();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        LogUtil.d("seekBar = " + seekBar);
        // A seek happens only if the drag changed the progress. The stored position is reset
        // afterwards so a later drag starts clean. A touch that moved nothing restarts the player
        // it paused, unless the user had paused it.
        if (this.isSeekBarFromUser) {
            try {
                // The flag is cleared before the seek, so the timer resumes driving the bar even
                // if the seek throws.
                this.isSeekBarFromUser = false;
                if (mediaPlayerService.getMediaPlayer() != null) {
                    mediaPlayerService.getMediaPlayer().seekTo(this.seekBarUserProgress);
                }
            } catch (Throwable e) {
                LogUtil.e(e);
            }
            // Reset even when the seek threw or no player existed.
            this.seekBarUserProgress = 0;
            LogUtil.d("user seekbar move process = " + this.seekBarUserProgress);
        } else {
            try {
                if (mediaPlayerService.getMediaPlayer() != null && !mediaPlayerService.getUserPause()) {
                    mediaPlayerService.getMediaPlayer().start();
                }
            } catch (Throwable e) {
                LogUtil.e(e);
            }
        }
    }

    /**
     * Timer
     */
    private void startTimer() {
        // A timer still running, e.g. one a cast start began while the screen was hidden, is
        // stopped first, so only one timer ticks.
        stopTimer();
        // The first tick runs at once, then one every 1000 ms on the timer's background thread.
        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // This runs on the timer thread, so the UI work below is posted with
                // runOnUiThread. Once the player is gone only this task is cancelled, not the timer
                // field, which the UI thread may already have replaced with a new cast's timer.
                if (mediaPlayerService == null || mediaPlayerService.getMediaPlayer() == null) {
                    cancel();
                } else {
                    // The player is read once per tick and captured by the posted runnable, so
                    // each update draws from the player that tick saw.
                    final MediaPlayer mediaPlayer = mediaPlayerService.getMediaPlayer();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // Nothing is updated while paused or hidden, so a paused player
                                // leaves the last drawn values on screen.
                                if (mediaPlayer.isPlaying() && !isActivityBackground) {
                                    int position = mediaPlayer.getCurrentPosition();
                                    int duration = mediaPlayer.getDuration();
                                    currentTimeTextView.setText(DateUtil.getTimeFormatString(position));
                                    totalTimeTextView.setText(DateUtil.getTimeFormatString(duration));
                                    if (!isSeekBarFromUser) {
                                        seekBar.setMax(duration);
                                        LogUtil.d(mediaPlayerService.getBuffering() + ", " + duration);
                                        // Buffering is a percentage turned into a bar position. 40
                                        // of a 300000 ms duration gives secondary progress 120000.
                                        // The int multiplication happens before the division.
                                        seekBar.setSecondaryProgress(mediaPlayerService.getBuffering() * duration / 100);
                                        seekBar.setProgress(position);
                                    } else {
                                        // During a drag, only the buffer mark is cleared, leaving
                                        // progress and max as the drag left them.
                                        seekBar.setSecondaryProgress(0);
                                    }
                                }
                            } catch (Exception e) {
                                LogUtil.e(e);
                            }
                        }
                    });
                }
            }
        }, 0, 1000);
    }

    /**
     * Does nothing when no timer exists, so it can be called without a check. Nulling the field
     * marks that no timer runs.
     */
    private void stopTimer() {
        if (this.timer != null) {
            try {
                this.timer.cancel();
                this.timer = null;
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    private void changeBannerImageView() {
        try {
            // The list comes from the application's intro banner data. A null list leaves the
            // current image and click handling unchanged.
            ArrayList<BannerObject> banners = AppApplication.getIntroBannerApiObject().getPlayBanners();
            LogUtil.d("broadcast banners = " + (banners == null ? null : banners.size()));
            if (banners != null) {
                // A random index from 0 to size-1 picks the banner. An empty list makes nextInt
                // throw; the outer catch logs it and the banner stays unchanged.
                int index = this.random.nextInt(banners.size());
                LogUtil.d("broadcast banner random index = " + index);
                final BannerObject banner = banners.get(index);
                // AQuery loads the image with its memory and file caches enabled, then attaches
                // the click handler below.
                this.aQuery.id(this.bannerImageView).image(banner.getBannerImageUrl(), true, true).clickable(true).clicked(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        LogUtil.d("broadcast banner click");
                        try {
                            // The click is logged before the network check, so it is recorded even
                            // when nothing opens.
                            NetClickLog.netBannerClickLog(banner.getBannerId());
                            if (AndroidUtil.getNetworkState(BroadCastActivity.this) != NetworkInfo.State.UNKNOWN) {
                                if (banner != null && banner.getBannerLinkUrl() != null) {
                                    // The package name is the text after the first "id=" in the
                                    // link, so a link ending in id=x.y.z gives x.y.z.
                                    String appPackageName = banner.getBannerLinkUrl().substring(banner.getBannerLinkUrl().indexOf("id=") + 3);
                                    LogUtil.d("appPackageName = " + appPackageName);

                                    PackageManager manager = getPackageManager();
                                    // Installed packages are scanned for a case-insensitive name
                                    // match. A match with a launch intent opens that app and
                                    // returns without opening the link.
                                    List<PackageInfo> appInfoList = manager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
                                    for (int i = 0, jend = appInfoList.size(); i < jend; i++) {
                                        PackageInfo pi = appInfoList.get(i);
                                        if (pi.packageName.equalsIgnoreCase(appPackageName)) {
                                            LogUtil.d("pi.packageName = " + pi.packageName);
                                            // getLaunchIntentForPackage returns null for a package
                                            // with no launcher activity; the link is then opened
                                            // below.
                                            Intent intent = manager.getLaunchIntentForPackage(appPackageName);
                                            if (intent == null) {
                                                break;
                                            }
                                            // NEW_TASK with MULTIPLE_TASK starts the target in its
                                            // own task instead of on top of this screen.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                            startActivity(intent);
                                            Toast.makeText(BroadCastActivity.this, "앱을 실행합니다.", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                    }
                                    // Reached when no installed package matched or the match had
                                    // no launch intent. The link itself is opened with ACTION_VIEW
                                    // after trimming surrounding whitespace.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getBannerLinkUrl().trim()));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                    startActivity(intent);
                                    Toast.makeText(BroadCastActivity.this, "해당 앱이 없습니다. 설치 페이지로 이동합니다.", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // An UNKNOWN network state shows the network_unknown string
                                // instead of opening anything.
                                Toast.makeText(BroadCastActivity.this, getString(R.string.network_unknown), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

}
