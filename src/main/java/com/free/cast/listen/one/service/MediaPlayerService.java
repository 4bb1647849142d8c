/*
 * Plays one audio episode at a time through a MediaPlayer, reading a completed download from local
 * storage when it exists and otherwise streaming its URL. Clients bind, get the instance through
 * the binder, and start playback with netReqBroadCast, which builds the current, previous and next
 * casts either from the download list or from a JSON request. It then releases any old player and
 * has createMediaPlayer prepare the new one asynchronously, and onPrepared seeks, starts and
 * redraws the control notification. The player, the open file stream, the static Wi-Fi and wake
 * locks and broadCastObject are shared by these steps, and releaseMediaPlayer tears them down
 * after saving the position. onBind must run before a networked netReqBroadCast, because it
 * creates the AQuery instance that the request uses.
 */
package com.free.cast.listen.one.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.free.cast.listen.one.AppApplication;
import com.free.cast.listen.one.BroadCastActivity;
import com.free.cast.listen.one.object.BroadCastObject;
import com.free.cast.listen.one.object.CastObject;
import com.free.cast.listen.one.object.interfaces.CastPlayMode;
import com.free.cast.listen.one.object.util.LastViewCastArrayListUtil;
import com.free.cast.listen.receiver.NotificationReceiver;
import com.google.gson.Gson;
import com.elrotec.android.ui.LoadingDialog;
import com.elrotec.android.util.AndroidUtil;
import com.elrotec.android.util.DateUtil;
import com.elrotec.android.util.LogUtil;
import com.calteto.android.freecast.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener {
    public static final String SERVICE_NAME = "com.calteto.android.freecast.mediaplayerservice";
    /**
     * Returned from every onBind, so bound clients in the same process reach this service instance
     * directly.
     */
    private final IBinder mediaPlayerServiceBinder = new MediaPlayerServiceBinder();
    /**
     * Extra set to true on the intent that opens BroadCastActivity from any notification built
     * here.
     */
    public static final String INTENT_EXTRA_NOTIFICATION = "INTENT_EXTRA_NOTIFICATION";
    public static final String INTENT_EXTRA_NOTIFICATION_EXIT = "INTENT_EXTRA_NOTIFICATION_EXIT";
    /**
     * One id is used for startForeground, notify and cancel, so each new notification replaces the
     * previous one.
     */
    public static final int NOTIFICATION_ID = 66927124;
    /**
     * Static and set by whichever notification builder ran last; removeNotification does nothing
     * while it is still null.
     */
    private static Notification notification;
    /**
     * Holds the current cast and its previous and next neighbours. It is null until
     * netReqBroadCast succeeds, and onPrepared, onCompletion and savePlayTime dereference it.
     */
    private BroadCastObject broadCastObject;
    /**
     * Non-null only between createMediaPlayer and releaseMediaPlayer, which nulls it even when
     * release throws.
     */
    private MediaPlayer mediaPlayer;
    private TelephonyManager telephonyManager;
    private CallPhoneStateListener callPhoneStateListener;
    /**
     * Both locks are static and created only while null, so each createMediaPlayer after a release
     * acquires them once, and releaseMediaPlayer releases and nulls them.
     */
    private static WifiManager.WifiLock wifiLock;
    private static PowerManager.WakeLock wakeLock;
    /**
     * Starts at ONE_END and is cycled by changedPlayMode; in this class it only picks the mode
     * icon in the notifications.
     */
    private CastPlayMode playMode = CastPlayMode.ONE_END;
    /**
     * Set by clients through setUserPause and cleared for every new player. The call-state
     * listener reads it to decide whether to resume after a call.
     */
    private boolean isUserPause;
    /**
     * Position in milliseconds to apply once the player is prepared; zero means start from the
     * beginning.
     */
    private int seekTo;
    private MediaPlayerServiceListener mediaPlayerServiceListener;
    private NotificationManager mNotificationManager;
    /**
     * Foreground methods looked up by reflection in onCreate; a null start/stop pair means the
     * setForeground fallback is in use.
     */
    private Method mSetForeground;
    private Method mStartForeground;
    private Method mStopForeground;
    /**
     * Argument arrays reused on every reflective call; their element order matches the signatures
     * below.
     */
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];
    private static final Class<?>[] mSetForegroundSignature = new Class[]{
            boolean.class};
    private static final Class<?>[] mStartForegroundSignature = new Class[]{
            int.class, Notification.class};
    private static final Class<?>[] mStopForegroundSignature = new Class[]{
            boolean.class};
    /**
     * Created in onBind with the application context. The networked path of netReqBroadCast and
     * its error toast use it.
     */
    private AQuery aQuery;
    /**
     * Last percentage reported by onBufferingUpdate. It is reset to 0 on release, completion and
     * start of playback.
     */
    private int buffering;
    /**
     * fis stays open for as long as the player reads from fd, and releaseMediaPlayer closes it.
     */
    private FileInputStream fis;
    private FileDescriptor fd;
    /**
     * URL of the most recent streamed cast; it is not updated when a local file is played.
     */
    private String playUrl;

    /**
     * Calls the reflected method on this service. Invocation and access failures are only logged,
     * so callers carry on as if the call succeeded.
     */
    void invokeMethod(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            LogUtil.e("Unable to invoke method" + e.toString());
        } catch (IllegalAccessException e) {
            LogUtil.e("Unable to invoke method" + e.toString());
        }
    }

    /**
     * Uses startForeground(id, notification) when onCreate found it. Otherwise it sets the old
     * foreground flag and posts the notification itself. Every exception is swallowed, so a
     * notification builder never sees a failure from here.
     */
    void startForegroundCompat(int id, Notification notification) {
        try {
            LogUtil.i("id = " + id + ", notification = " + notification);
            LogUtil.i("mStartForeground = " + mStartForeground);
            // If we have the new startForeground API, then use it.
            if (mStartForeground != null) {
                // Boxed into the shared array in the order of the int, Notification signature.
                mStartForegroundArgs[0] = Integer.valueOf(id);
                mStartForegroundArgs[1] = notification;
                invokeMethod(mStartForeground, mStartForegroundArgs);
                return;
            }
            // Fall back on the old API.
            mSetForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
            mNotificationManager.notify(id, notification);
        } catch (Exception e) {

        }
    }

    /**
     * Mirrors startForegroundCompat. stopForeground(true) also removes the notification, while the
     * old path cancels it explicitly before clearing the foreground flag.
     */
    void stopForegroundCompat(int id) {
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) {
            mStopForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mStopForeground, mStopForegroundArgs);
            return;
        }
        // Fall back on the old API.
        mNotificationManager.cancel(id);
        mSetForegroundArgs[0] = Boolean.FALSE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
    }

    @Override
    public void onCreate() {
        LogUtil.e("************************************************");
        // Needed by the fallback paths, which post and cancel the notification themselves.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // Both lookups share one try, so if either is missing the pair is reset to null
            // together and only setForeground is used. When the pair is found, mSetForeground
            // stays null, and the compat methods never touch it in that case.
            mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            mStopForeground = mStartForeground = null;

            try {
                mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
            } catch (NoSuchMethodException e2) {
                // Without either API the service cannot hold a foreground notification, so
                // creation fails outright.
                throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
            }
            super.onCreate();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        LogUtil.e("************************************************");
        LogUtil.i("intent = " + intent);
        super.onStart(intent, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.e("************************************************");
        LogUtil.i("intent = " + intent);
        try {
            // A client binding removes the foreground state and its notification. The platform
            // call comes first and the compat call follows it, each inside the same try.
            stopForeground(true);
            stopForegroundCompat(NOTIFICATION_ID);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        try {
            telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // A new listener is registered on each bind and the field keeps only the latest one,
            // which onDestroy unregisters.
            callPhoneStateListener = new CallPhoneStateListener();
            // Signal strength is also requested, but the listener's signal callbacks only pass to
            // super.
            telephonyManager.listen(callPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        // The application context is used here, and the failure toast in netReqBroadCast takes its
        // context from this object.
        aQuery = new AQuery(AppApplication.getAppContext());
        return mediaPlayerServiceBinder;
    }

    /**
     * Releases the player, its file and the locks, and removes the call-state listener, so neither
     * outlives the service.
     */
    @Override
    public void onDestroy() {
        LogUtil.e("************************************************");
        releaseMediaPlayer();
        try {
            // telephonyManager is still null if the service was never bound; the resulting
            // exception is caught and logged.
            telephonyManager.listen(callPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        stopForegroundCompat(NOTIFICATION_ID);
        super.onDestroy();
    }

    /**
     * Single listener for error, start, seek-complete and completion events; while it is null
     * those events reach nobody.
     */
    public MediaPlayerServiceListener getMediaPlayerServiceListener() {
        return mediaPlayerServiceListener;
    }

    public void setMediaPlayerServiceListener(MediaPlayerServiceListener mediaPlayerServiceListener) {
        this.mediaPlayerServiceListener = mediaPlayerServiceListener;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    /**
     * Local binder: getMediaPlayerService returns the enclosing service, so clients call its
     * public methods directly.
     */
    public class MediaPlayerServiceBinder extends Binder {
        public MediaPlayerService getMediaPlayerService() {
            return MediaPlayerService.this;
        }
    }

    /**
     * True while a downloaded file is open for playback: releaseMediaPlayer closes it and clears
     * fis.
     */
    public boolean isFilePlay() {
        return fis != null;
    }

    /**
     * Acquires the locks, brings the cast's download flags up to date from DownloadService,
     * chooses file or URL, and starts asynchronous preparation with this service as every
     * listener. It overwrites mediaPlayer, so callers release the old player first. On any
     * exception it releases everything and reports onMediaPlayerServiceError.
     */
    private void createMediaPlayer(CastObject cast, int seekTo) {
        try {
            boolean isFilePlay = false;
            try {
                if (wifiLock == null) {
                    WifiManager wManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    wifiLock = wManager.createWifiLock("wifilock");
                    // With reference counting, one acquire is matched by the single release in
                    // releaseMediaPlayer.
                    wifiLock.setReferenceCounted(true);
                    wifiLock.acquire();
                }
            } catch (Throwable e) {
                LogUtil.e(e);
            }
            try {
                if (wakeLock == null) {
                    PowerManager pManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    // A partial wake lock keeps the CPU running with the screen off while audio
                    // plays.
                    wakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakelock");
                    wakeLock.acquire();
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            LogUtil.d("cast = " + cast + ", seekTo = " + seekTo);

            final File castFile = DownloadService.getCastFile(cast);
            LogUtil.d("castFile.getAbsolutePath() = " + castFile.getAbsolutePath());
            LogUtil.d("castFile.exists() = " + castFile.exists());
            LogUtil.d("cast.isDownloadCompleted() = " + cast.isDownloadCompleted());
            LogUtil.i("cast  = " + cast.toString());
            // Copies clickDownload and downloadCompleted from the list entry with the same cast
            // id; if several match, the last one wins. For example, a cast parsed from the server
            // with downloadCompleted false becomes playable from file when the list marks it
            // completed.
            for (int i = 0; i < AppApplication.getDownloadService().getDownloadCastArrayList().size(); i++) {
                CastObject saveCast = AppApplication.getDownloadService().getDownloadCastArrayList().get(i);
                LogUtil.d("saveCast = " + saveCast.toString());
                if (cast.getCastId().equals(saveCast.getCastId())) {
                    cast.setClickDownload(saveCast.isClickDownload());
                    cast.setDownloadCompleted(saveCast.isDownloadCompleted());
                }
            }
            // The file is used only when it is marked complete, exists and is non-empty; a 0-byte
            // file, for example, falls back to streaming cast.getMp3Url().
            if (cast.isDownloadCompleted() && castFile != null && castFile.exists() && castFile.length() > 0) {
                isFilePlay = true;
                // The stream stays open in fis while the player reads from the descriptor, which
                // is why isFilePlay reports true during file playback.
                fis = new FileInputStream(castFile);
                fd = fis.getFD();
            } else {
                isFilePlay = false;
                playUrl = cast.getMp3Url();
            }
            // Each new player clears any earlier user pause, so the call listener may resume it.
            isUserPause = false;
            mediaPlayer = new MediaPlayer();
            mediaPlayer.reset();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            // The player holds its own partial wake lock while playing.
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            if (isFilePlay) {
                LogUtil.e("파일로 재생 fd.toString() = " + fd.toString());
                mediaPlayer.setDataSource(fd);
            } else {
                LogUtil.e("네트워크로 재생 ");
                LogUtil.d("playUrl = " + playUrl);

                mediaPlayer.setDataSource(playUrl);
            }
            mediaPlayer.setScreenOnWhilePlaying(false);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Returns at once; onPrepared or onError follows later, and onPrepared reads the
            // seekTo stored next.
            mediaPlayer.prepareAsync();
            this.seekTo = seekTo;
            LogUtil.d("MediaPlayer isFile = " + isFilePlay);
        } catch (Exception e) {
            LogUtil.e(e);
            LogUtil.e("error url = " + cast.getMp3Url());
            // Closes any opened file and drops the locks before the listener hears of the failure.
            releaseMediaPlayer();
            if (mediaPlayerServiceListener != null) {
                mediaPlayerServiceListener.onMediaPlayerServiceError();
            }
        }
    }

    /**
     * Saves the position first, because that needs the live player. Then it stops if playing,
     * resets, releases, and closes the file and both locks. Each stage has its own try so one
     * failure does not skip the rest. Every step checks for null, so repeated calls find nothing
     * left to do.
     */
    public void releaseMediaPlayer() {
        try {
            savePlayTime();
            // Cleared here so getBuffering reads 0 while no player exists.
            buffering = 0;
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    try {
                        mediaPlayer.stop();
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            LogUtil.e(e);
            // Dropped even when stop or release threw, so no later call uses a half-released
            // player.
            mediaPlayer = null;
        }
        try {
            if (fis != null) {
                fis.close();
                fis = null;
            }
        } catch (Throwable e) {
            LogUtil.e(e);
            fis = null;
        }
        try {
            if (wifiLock != null) {
                wifiLock.release();
                // Nulled so the next createMediaPlayer creates and acquires a fresh lock.
                wifiLock = null;
            }
        } catch (Throwable e) {
            LogUtil.e(e);
        }
        try {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Throwable e) {
            LogUtil.e(e);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returning false marks info events as not handled.
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtil.e("onError() mp = " + mp + ", what = " + what + ", extra = " + extra);
        // Releasing saves the position reached before the error.
        releaseMediaPlayer();
        if (mediaPlayerServiceListener != null) {
            mediaPlayerServiceListener.onMediaPlayerServiceError();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        try {
            LogUtil.e("onBufferingUpdate() percent = " + percent);
            buffering = percent;
            // The position and duration are only logged, and only while playing.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                int position = mp.getCurrentPosition();
                int duration = mp.getDuration();
                LogUtil.i("buffer percent = " + percent + ",  position = " + position + ",  duration= " + duration);
                LogUtil.i("current time = " + DateUtil.getTimeFormatString(position) + ",  total time = " + DateUtil.getTimeFormatString(duration));
            }
        } catch (Throwable e) {
            LogUtil.e(e);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        LogUtil.i("mp = " + mp);
        // Forwarded so clients can refresh their position display after a seek.
        if (mediaPlayerServiceListener != null) {
            mediaPlayerServiceListener.onMediaPlayerServiceSeekComplete();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        LogUtil.i("onCompletion() mp " + mp);
        buffering = 0;
        // The release saves the end position through savePlayTime, and the next two lines
        // overwrite it with 0. A finished 60-minute cast is stored at 0 rather than 3600000, so it
        // restarts from the beginning.
        releaseMediaPlayer();
        // Requires broadCastObject, which is set whenever a player exists.
        broadCastObject.getCurrentCast().setSeekToTime(0);
        LastViewCastArrayListUtil.saveData(AppApplication.getAppContext(), broadCastObject.getCurrentCast());
        if (mediaPlayerServiceListener != null) {
            mediaPlayerServiceListener.onMediaPlayerServiceCompletion();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        LogUtil.i("onPrepared() mp " + mp);
        // Clients hear of the start before the pending seek and start are applied.
        if (mediaPlayerServiceListener != null) {
            mediaPlayerServiceListener.onMediaPlayerServiceStart();
        }
        // The stored position is applied once and reset, so a later prepare with no seek starts at
        // 0; for example seekTo 90000 resumes at 1:30.
        if (seekTo != 0) {
            mediaPlayer.seekTo(seekTo);
            seekTo = 0;
        }
        try {
            mediaPlayer.start();
            // Redraws the notification with playing set to true, replacing the paused icon shown
            // while preparing.
            setNotification(broadCastObject.getCurrentCast().getProgramTitle(), broadCastObject.getCurrentCast().getTitle(), true);
            buffering = 0;
            LogUtil.i("mediaPlayer.getDuration() = " + mediaPlayer.getDuration());
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Acts only after some notification has been built. It leaves foreground through both platform
     * calls and the compat path, then cancels the id directly in case the notification was posted
     * with notify.
     */
    public void removeNotification() {
        if (notification != null) {
            stopForeground(false);
            stopForeground(true);
            stopForegroundCompat(NOTIFICATION_ID);

            try {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
                notificationManager.cancel(NOTIFICATION_ID);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }


    /**
     * Stores the player's current position in milliseconds on the current cast and persists it
     * through LastViewCastArrayListUtil. For example, a call 90 seconds in saves 90000. It does
     * nothing without a player, and failures are only logged.
     */
    public void savePlayTime() {
        try {
            LogUtil.d("savePlayTime() : mediaPlayer = " + mediaPlayer);
            if (mediaPlayer != null) {
                int position = mediaPlayer.getCurrentPosition();
                LogUtil.d("position = " + position);
                broadCastObject.getCurrentCast().setSeekToTime(position);
                LastViewCastArrayListUtil.saveData(AppApplication.getAppContext(), broadCastObject.getCurrentCast());
                LogUtil.d("재생 시간 저장 완료..");
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Shows the loading dialog, then either builds the casts from downloaded files when
     * AndroidUtil reports the network state as UNKNOWN, or requests them as JSON by cast id. Both
     * paths release the current player and call createMediaPlayer with the given seekTo.
     */
    public void netReqBroadCast(final CastObject cast, final int seekTo) {
        try {
            LoadingDialog.show(AppApplication.getAppContext(), true);

            if (AndroidUtil.getNetworkState(this) == NetworkInfo.State.UNKNOWN) {
                // The release saves the playing cast's position, so it runs before
                // broadCastObject is replaced.
                releaseMediaPlayer();
                broadCastObject = new BroadCastObject();
                LogUtil.d("broadCastObject currentCast = " + cast);
                broadCastObject.setCurrentCast(cast);

                // Stays -1 when no completed download has this cast id, and then both neighbours
                // remain null.
                int saveIndex = -1;
                // The loop does not break, so the last matching index is kept.
                for (int i = 0; i < AppApplication.getDownloadService().getDownloadCastArrayList().size(); i++) {
                    CastObject saveCast = AppApplication.getDownloadService().getDownloadCastArrayList().get(i);
                    if (saveCast.isDownloadCompleted() && saveCast.getCastId().equals(cast.getCastId())) {
                        saveIndex = i;
                    }
                }
                LogUtil.d("saveIndex = " + saveIndex);
                broadCastObject.setNextCast(null);
                broadCastObject.setPrevCast(null);
                if (saveIndex > -1) {

                    // Lower indexes are searched for next and higher ones for prev, each time the
                    // nearest completed cast of the same program. With [P ep3, P ep2, other, P
                    // ep1] and ep2 at index 1, next is ep3 at 0 and prev is ep1 at 3, since index
                    // 2 belongs to another program.
                    for (int i = saveIndex - 1; i >= 0; i--) {
                        LogUtil.d("next search i = " + i);
                        CastObject saveCast = AppApplication.getDownloadService().getDownloadCastArrayList().get(i);
                        if (saveCast.isDownloadCompleted() && saveCast.getProgramId().equals(cast.getProgramId())) {
                            broadCastObject.setNextCast(saveCast);
                            break;
                        }
                    }

                    for (int i = saveIndex + 1; i < AppApplication.getDownloadService().getDownloadCastArrayList().size(); i++) {
                        LogUtil.d("prev  search i = " + i);
                        CastObject saveCast = AppApplication.getDownloadService().getDownloadCastArrayList().get(i);
                        if (saveCast.isDownloadCompleted() && saveCast.getProgramId().equals(cast.getProgramId())) {
                            broadCastObject.setPrevCast(saveCast);
                            break;
                        }
                    }
                }

                LogUtil.d("broadCastObject = " + broadCastObject.toString());
                // createMediaPlayer re-reads the download flags, so the file is chosen when this
                // cast is complete.
                createMediaPlayer(broadCastObject.getCurrentCast(), seekTo);
                // Shows the paused icon until onPrepared redraws with playing set to true.
                setNotification(broadCastObject.getCurrentCast().getProgramTitle(), broadCastObject.getCurrentCast().getTitle(), false);
                return;
            }

            // The request URL is a string resource formatted with the cast id.
            final String url = String.format(AppApplication.getAppContext().getString(R.string.api_broad_cast_json), cast.getCastId());
            aQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    try {
                        LogUtil.d("url = " + url + "\njson = " + json);
                        LogUtil.d(status);
                        LogUtil.d("AQUtility.isUIThread() = " + AQUtility.isUIThread());
                        // A non-200 status is turned into an exception so that it gets the same
                        // toast as a parse failure.
                        if (status.getCode() != 200) {
                            throw new IOException("status.code = " + status.getCode());
                        }

                        Gson gson = new Gson();
                        // A null json fails here with a NullPointerException, which the catch
                        // below turns into the network error toast.
                        BroadCastObject resBroadCastObject = gson.fromJson(json.toString(), BroadCastObject.class);
                        LogUtil.d("resBroadCastObject = " + resBroadCastObject);
                        // A response without a current cast is rejected, because every later step
                        // dereferences it.
                        if (resBroadCastObject == null || resBroadCastObject.getCurrentCast() == null) {
                            throw new NullPointerException();
                        }

                        // The release, which saves the playing cast's position, and then the
                        // replacement of broadCastObject happen only after the response passes
                        // both checks. A failed request therefore leaves the previous cast and its
                        // playback untouched.
                        releaseMediaPlayer();
                        broadCastObject = resBroadCastObject;
                        // On this path the paused notification is drawn before the player is
                        // created.
                        setNotification(broadCastObject.getCurrentCast().getProgramTitle(), broadCastObject.getCurrentCast().getTitle(), false);
                        createMediaPlayer(broadCastObject.getCurrentCast(), seekTo);

                    } catch (Exception e) {
                        LogUtil.e(e);
                        Toast.makeText(aQuery.getContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                    } finally {
                        // Runs after success and failure alike, so the dialog never stays up once
                        // the response arrives.
                        LoadingDialog.hide();
                    }
                }

            });
        } catch (Throwable e) {
            // Covers failures before the request is queued, for example when onBind has not yet
            // created aQuery.
            LogUtil.e(e);
            LoadingDialog.hide();
        }

    }

    /**
     * Null until the first successful netReqBroadCast.
     */
    public BroadCastObject getBroadCastObject() {
        return broadCastObject;
    }


    public CastPlayMode getPlayMode() {
        return playMode;
    }

    /**
     * Cycles ONE_END, ENDLESS, ENDLESS_DESC, ONE_REPLAY and back to ONE_END, so four calls restore
     * the start. Only the field changes; the notification shows the new icon the next time
     * setNotification runs.
     */
    public void changedPlayMode() {
        switch (playMode) {
            case ONE_END:
                playMode = CastPlayMode.ENDLESS;
                break;
            case ENDLESS:
                playMode = CastPlayMode.ENDLESS_DESC;
                break;
            case ONE_REPLAY:
                playMode = CastPlayMode.ONE_END;
                break;
            case ENDLESS_DESC:
                playMode = CastPlayMode.ONE_REPLAY;
                break;
            default:
                break;

        }
    }

    /**
     * Records a pause or resume made by the user, which the call listener honours when a call
     * ends.
     */
    public void setUserPause(boolean isUserPause) {
        this.isUserPause = isUserPause;
    }

    public boolean getUserPause() {
        return isUserPause;
    }

    /**
     * isPause records that a ringing or off-hook call paused active playback, until the call ends.
     * On return to idle, playback resumes only if the user had not paused. A user pause is
     * re-applied instead.
     */
    public class CallPhoneStateListener extends PhoneStateListener {
        private boolean isPause;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            try {
                // Call changes are ignored while no player exists.
                if (mediaPlayer != null) {
                    switch (state) {
                        case TelephonyManager.CALL_STATE_IDLE:
                            LogUtil.i("TelephonyManager.CALL_STATE_IDLE , mediaPlayer.isPlaying() = " + mediaPlayer.isPlaying() + ", isPause = " + isPause);
                            // If the call paused playback and the user has not paused, playback
                            // resumes. If the user paused, the player is paused again so it stays
                            // paused. isPause is cleared in every idle case.
                            if (isPause && !isUserPause) {
                                mediaPlayer.start();
                            } else if (isUserPause) {
                                mediaPlayer.pause();
                            }
                            isPause = false;
                            break;
                        case TelephonyManager.CALL_STATE_RINGING:
                        // Ringing and off-hook are handled alike. Only a playing player is paused
                        // and marked, so a cast already paused before the call is not resumed
                        // afterwards.
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            LogUtil.i("TelephonyManager.CALL_STATE_RINGING , mediaPlayer.isPlaying() = " + mediaPlayer.isPlaying());
                            if (mediaPlayer.isPlaying()) {
                                isPause = true;
                                mediaPlayer.pause();
                            }
                            break;
                        default:
                            break;
                    }

                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            super.onCallStateChanged(state, incomingNumber);
        }

        @Override
        public void onSignalStrengthChanged(int asu) {
            // Signal strength updates are passed through unhandled.
            super.onSignalStrengthChanged(asu);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
        }
    }


    /**
     * Cancels the old notification, trims both titles and picks a layout by SDK level: level 16
     * and above gets an expandable view, level 10 and above a compact view with controls, and
     * older versions a basic one. Every builder ends in startForegroundCompat, so a redraw also
     * puts the service in the foreground. A null title throws on trim, which is logged and leaves
     * no notification.
     */
    public void setNotification(final String pTitle, final String eTitle, boolean isPlaying) {
        LogUtil.d("pTitle = " + pTitle + ", eTitle = " + eTitle);
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ID);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        try {
            String s_pTitle = pTitle.trim();
            String s_eTitle = eTitle.trim();
            int androidSdkVersion = android.os.Build.VERSION.SDK_INT;
            LogUtil.e("androidSdkVersion = " + androidSdkVersion);
            if (androidSdkVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                customNotification16(s_pTitle, s_eTitle, isPlaying);
            } else if (androidSdkVersion >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
                customNotification10(s_pTitle, s_eTitle, isPlaying);
            } else {
                customNotification(s_pTitle, s_eTitle);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Basic notification: an icon and both titles in a custom view, marked ongoing, opening
     * BroadCastActivity when tapped. setLatestEventInfo fills the standard content first, then
     * contentView replaces it with the custom layout.
     */
    private void customNotification(String pTitle, String eTitle) {
        try {
            RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification);
            remoteViews.setImageViewResource(R.id.notification_image, R.drawable.ic_launcher);
            remoteViews.setTextViewText(R.id.notification_title, pTitle);
            remoteViews.setTextViewText(R.id.notification_text, eTitle);
            Intent intent = new Intent(this, BroadCastActivity.class);
            intent.putExtra(INTENT_EXTRA_NOTIFICATION, true);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The request code comes from the current time in milliseconds, truncated to int. Each
            // build therefore gets a new PendingIntent instead of reusing a matching one.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, 0);
            notification = new Notification(R.drawable.ic_launcher, eTitle, System.currentTimeMillis());
            notification.setLatestEventInfo(this, "Now Playing", eTitle, pendingIntent);
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.contentIntent = pendingIntent;
            notification.contentView = remoteViews;
            startForegroundCompat(NOTIFICATION_ID, notification);
        } catch (Throwable e) {
            LogUtil.e(e);
        }
    }

    /**
     * Compact notification with seven buttons, each sending a broadcast to NotificationReceiver
     * with codes 0 to 6. The code doubles as the request code because PendingIntent matching
     * ignores extras; with one shared request code all buttons would resolve to the same intent.
     */
    private void customNotification10(String pTitle, String eTitle, boolean isPlaying) {
        try {
            Intent intent = new Intent(this, BroadCastActivity.class);
            intent.putExtra(INTENT_EXTRA_NOTIFICATION, true);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, 0);

            Intent exitIntent = new Intent(this, NotificationReceiver.class);
            exitIntent.putExtra(NotificationReceiver.INTENT_NOTIFICATION_RECEIVER_NAME, 0);
            PendingIntent exitPendingIntent = PendingIntent.getBroadcast(this, 0, exitIntent, 0);

            Intent prevCastIntent = new Intent(this, NotificationReceiver.class);
            prevCastIntent.putExtra(NotificationReceiver.INTENT_NOTIFICATION_RECEIVER_NAME, 1);
            PendingIntent prevCastPendingIntent = PendingIntent.getBroadcast(this, 1, prevCastIntent, 0);

            Intent seek10PrevCastIntent = new Intent(this, NotificationReceiver.class);
            seek10PrevCastIntent.putExtra(NotificationReceiver.INTENT_NOTIFICATION_RECEIVER_NAME, 2);
            PendingIntent seek10PrevCastPendingIntent = PendingIntent.getBroadcast(this, 2, seek10PrevCastIntent, 0);

            Intent playPauseIntent = new Intent(this, NotificationReceiver.class);
            playPauseIntent.putExtra(NotificationReceiver.INTENT_NOTIFICATION_RECEIVER_NAME, 3);
            PendingIntent playPauseCastPendingIntent = PendingIntent.getBroadcast(this, 3, playPauseIntent, 0);

            Intent seek10FrontIntent = new Intent(this, NotificationReceiver.class);
            seek10FrontIntent.putExtra(NotificationReceiver.INTENT_NOTIFICATION_RECEIVER_NAME, 4);
            PendingIntent seek10FrontPendingIntent = PendingIntent.getBroadcast(this, 4, seek10FrontIntent, 0);

            Intent nextCastIntent = new Intent(this, NotificationReceiver.class);
            nextCastIntent.putExtra(NotificationReceiver.INTENT_NOTIFICATION_RECEIVER_NAME, 5);
            PendingIntent nextCastPendingIntent = PendingIntent.getBroadcast(this, 5, nextCastIntent, 0);

            Intent modeIntent = new Intent(this, NotificationReceiver.class);
            modeIntent.putExtra(NotificationReceiver.INTENT_NOTIFICATION_RECEIVER_NAME, 6);
            PendingIntent modePendingIntent = PendingIntent.getBroadcast(this, 6, modeIntent, 0);

            RemoteViews remoteViews10 = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification10);
            remoteViews10.setImageViewResource(R.id.notification10_exit_image_button, R.drawable.icon_close);
            // The compact layout shows only the episode title, not the program title.
            remoteViews10.setTextViewText(R.id.notification10_title, eTitle);
            remoteViews10.setOnClickPendingIntent(R.id.notification10_exit_image_button, exitPendingIntent);
            remoteViews10.setOnClickPendingIntent(R.id.notification10_prev_cast_imagebutton, prevCastPendingIntent);
            remoteViews10.setOnClickPendingIntent(R.id.notification10_seek10_prev_imagebutton, seek10PrevCastPendingIntent);
            remoteViews10.setOnClickPendingIntent(R.id.notification10_playpause_imagebutton, playPauseCastPendingIntent);
            remoteViews10.setOnClickPendingIntent(R.id.notification10_seek10_front_imagebutton, seek10FrontPendingIntent);
            remoteViews10.setOnClickPendingIntent(R.id.notification10_next_cast_imagebutton, nextCastPendingIntent);
            remoteViews10.setOnClickPendingIntent(R.id.notification10_mode_imagebutton, modePendingIntent);

            // The button shows the pause icon while playing and the play icon otherwise.
            if (isPlaying) {
                remoteViews10.setImageViewResource(R.id.notification10_playpause_imagebutton, R.drawable.selector_notification10_pause);
            } else {
                remoteViews10.setImageViewResource(R.id.notification10_playpause_imagebutton, R.drawable.selector_notification10_play);
            }

            // The mode button shows the icon for the current playMode, so changedPlayMode is
            // visible only after a redraw.
            switch (getPlayMode()) {
                case ONE_END:// 한개듣기
                    remoteViews10.setImageViewResource(R.id.notification10_mode_imagebutton, R.drawable.selector_notification10_1cast_play);
                    break;
                case ENDLESS: // 마지막까지 듣기
                    remoteViews10.setImageViewResource(R.id.notification10_mode_imagebutton, R.drawable.selector_notification10_new_broadcast);
                    break;
                case ONE_REPLAY: // 한개 반복듣기
                    remoteViews10.setImageViewResource(R.id.notification10_mode_imagebutton, R.drawable.selector_notification10_1repeat);
                    break;
                case ENDLESS_DESC: // 역순 듣기
                    remoteViews10.setImageViewResource(R.id.notification10_mode_imagebutton, R.drawable.selector_notification10_before_broadcast);
                    break;
                default:
                    break;

            }

            // The builder supplies the small icon and titles, then contentView is replaced with
            // the custom layout.
            notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(pTitle)
                    .setContentText(eTitle).build();

            notification.contentIntent = pendingIntent;
            notification.contentView = remoteViews10;
            startForegroundCompat(NOTIFICATION_ID, notification);
        } catch (Throwable e) {
            LogUtil.e(e);
        }
    }


    /**
     * Builds the same seven broadcast buttons twice, in the compact notification10 layout and the
     * expanded notification16 layout. The compact view becomes contentView and the expanded one
     * bigContentView.
     */
    @SuppressLint("NewApi")
    private void customNotification16(String pTitle, String eTitle, boolean isPlaying) {
        try {
            Intent intent = new Intent(this, BroadCastActivity.class);
            intent.putExtra(INTENT_EXTRA_NOTIFICATION, true);
            // With CLEAR_TOP and SINGLE_TOP, an existing BroadCastActivity receives the intent
            // through onNewIntent and any activities above it are finished.
            intent.setFlags(0
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, 0);

            Intent exitIntent = new Intent(this, NotificationReceiver.class);
            exitIntent.putExtra(NotificationReceiver.INTENT_NOTIFICATION_RECEIVER_NAME, 0);
            PendingIntent exitPendingIntent = PendingIntent.getBroadcast(this, 0, exitIntent, 0);

            Intent prevCastIntent = new Intent(this, NotificationReceiver.class);
            prevCastIntent.putExtra(NotificationReceiver.INTENT_NOTIFICATION_RECEIVER_NAME, 1);
            PendingIntent prevCastPendingIntent = PendingIntent.getBroadcast(this, 1, prevCastIntent, 0);

            Intent seek10PrevCastIntent = new Intent(this, NotificationReceiver.class);
            seek10PrevCastIntent.putExtra(NotificationReceiver.INTENT_NOTIFICATION_RECEIVER_NAME, 2);
            PendingIntent seek10PrevCastPendingIntent = PendingIntent.getBroadcast(this, 2, seek10PrevCastIntent, 0);

            Intent playPauseIntent = new Intent(this, NotificationReceiver.class);
            playPauseIntent.putExtra(NotificationReceiver.INTENT_NOTIFICATION_RECEIVER_NAME, 3);
            PendingIntent playPauseCastPendingIntent = PendingIntent.getBroadcast(this, 3, playPauseIntent, 0);

            Intent seek10FrontIntent = new Intent(this, NotificationReceiver.class);
            seek10FrontIntent.putExtra(NotificationReceiver.INTENT_NOTIFICATION_RECEIVER_NAME, 4);
            PendingIntent seek10FrontPendingIntent = PendingIntent.getBroadcast(this, 4, seek10FrontIntent, 0);

            Intent nextCastIntent = new Intent(this, NotificationReceiver.class);
            nextCastIntent.putExtra(NotificationReceiver.INTENT_NOTIFICATION_RECEIVER_NAME, 5);
            PendingIntent nextCastPendingIntent = PendingIntent.getBroadcast(this, 5, nextCastIntent, 0);

            Intent modeIntent = new Intent(this, NotificationReceiver.class);
            modeIntent.putExtra(NotificationReceiver.INTENT_NOTIFICATION_RECEIVER_NAME, 6);
            PendingIntent modePendingIntent = PendingIntent.getBroadcast(this, 6, modeIntent, 0);


            RemoteViews remoteViews10 = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification10);
            remoteViews10.setImageViewResource(R.id.notification10_exit_image_button, R.drawable.icon_close);
            remoteViews10.setTextViewText(R.id.notification10_title, eTitle);
            remoteViews10.setOnClickPendingIntent(R.id.notification10_exit_image_button, exitPendingIntent);
            remoteViews10.setOnClickPendingIntent(R.id.notification10_prev_cast_imagebutton, prevCastPendingIntent);
            remoteViews10.setOnClickPendingIntent(R.id.notification10_seek10_prev_imagebutton, seek10PrevCastPendingIntent);
            remoteViews10.setOnClickPendingIntent(R.id.notification10_playpause_imagebutton, playPauseCastPendingIntent);
            remoteViews10.setOnClickPendingIntent(R.id.notification10_seek10_front_imagebutton, seek10FrontPendingIntent);
            remoteViews10.setOnClickPendingIntent(R.id.notification10_next_cast_imagebutton, nextCastPendingIntent);
            remoteViews10.setOnClickPendingIntent(R.id.notification10_mode_imagebutton, modePendingIntent);

            if (isPlaying) {
                remoteViews10.setImageViewResource(R.id.notification10_playpause_imagebutton, R.drawable.selector_notification10_pause);
            } else {
                remoteViews10.setImageViewResource(R.id.notification10_playpause_imagebutton, R.drawable.selector_notification10_play);
            }

            switch (getPlayMode()) {
                case ONE_END:// 한개듣기
                    remoteViews10.setImageViewResource(R.id.notification10_mode_imagebutton, R.drawable.selector_notification10_1cast_play);
                    break;
                case ENDLESS: // 마지막까지 듣기
                    remoteViews10.setImageViewResource(R.id.notification10_mode_imagebutton, R.drawable.selector_notification10_new_broadcast);
                    break;
                case ONE_REPLAY: // 한개 반복듣기
                    remoteViews10.setImageViewResource(R.id.notification10_mode_imagebutton, R.drawable.selector_notification10_1repeat);
                    break;
                case ENDLESS_DESC: // 역순 듣기
                    remoteViews10.setImageViewResource(R.id.notification10_mode_imagebutton, R.drawable.selector_notification10_before_broadcast);
                    break;
                default:
                    break;

            }

            // In the expanded layout the image, program title and episode title all open the
            // activity, and the remaining buttons reuse the same broadcasts as the compact view.
            RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification16);
            remoteViews.setImageViewResource(R.id.notification16_image, R.drawable.ic_launcher);
            remoteViews.setImageViewResource(R.id.notification16_exit_image_button, R.drawable.icon_close);
            remoteViews.setTextViewText(R.id.notification16_title, pTitle);
            remoteViews.setTextViewText(R.id.notification16_text, eTitle);
            remoteViews.setOnClickPendingIntent(R.id.notification16_image, pendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.notification16_title, pendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.notification16_text, pendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.notification16_exit_image_button, exitPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.notification16_prev_cast_imagebutton, prevCastPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.notification16_seek10_prev_imagebutton, seek10PrevCastPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.notification16_playpause_imagebutton, playPauseCastPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.notification16_seek10_front_imagebutton, seek10FrontPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.notification16_next_cast_imagebutton, nextCastPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.notification16_mode_imagebutton, modePendingIntent);
            // This layout uses its own set of play, pause and mode drawables.
            if (isPlaying) {
                remoteViews.setImageViewResource(R.id.notification16_playpause_imagebutton, R.drawable.selector_notification15_pause);
            } else {
                remoteViews.setImageViewResource(R.id.notification16_playpause_imagebutton, R.drawable.selector_notification15_play);
            }

            switch (getPlayMode()) {
                case ONE_END:// 한개듣기
                    remoteViews.setImageViewResource(R.id.notification16_mode_imagebutton, R.drawable.selector_notification15_1cast_play);
                    break;
                case ENDLESS: // 마지막까지 듣기
                    remoteViews.setImageViewResource(R.id.notification16_mode_imagebutton, R.drawable.selector_notification15_new_broadcast);
                    break;
                case ONE_REPLAY: // 한개 반복듣기
                    remoteViews.setImageViewResource(R.id.notification16_mode_imagebutton, R.drawable.selector_notification15_1repeat);
                    break;
                case ENDLESS_DESC: // 역순 듣기
                    remoteViews.setImageViewResource(R.id.notification16_mode_imagebutton, R.drawable.selector_notification15_before_broadcast);
                    break;
                default:
                    break;

            }


            // setContent passes the expanded view, but contentView is overwritten after build, so
            // the compact view is what shows collapsed. setAutoCancel(false) keeps the
            // notification when it is tapped.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setTicker(pTitle)
                    .setContentTitle(pTitle)
                    .setContentText(eTitle)
                    .setContent(remoteViews)
                    .setAutoCancel(false)
                    .setPriority(Notification.FLAG_HIGH_PRIORITY);

            notification = builder.build();

            notification.contentIntent = pendingIntent;
            notification.contentView = remoteViews10;
            notification.bigContentView = remoteViews;
            startForegroundCompat(NOTIFICATION_ID, notification);
        } catch (Throwable e) {
            LogUtil.e(e);
        }


    }

    /**
     * Last buffering percentage from onBufferingUpdate, or 0 after release, completion or the
     * start of playback.
     */
    public int getBuffering() {
        return buffering;
    }
}
