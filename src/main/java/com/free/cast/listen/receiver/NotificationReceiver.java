/*
 * Carries out the actions of the app's notification buttons by forwarding them to the playback and
 * download services that AppApplication holds. onReceive reads an integer code from the intent and
 * calls one private handler: 0 exits the app, 1 to 6 control playback through MediaPlayerService,
 * and 7 cancels a download. Each handler wraps its work in a try/catch that logs any Throwable, so
 * a missing service, player or cast ends that action without escaping onReceive. After a state
 * change, the handlers refresh whichever activity singletons are non-null so those screens show
 * the new state.
 */
package com.free.cast.listen.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.free.cast.listen.one.AppApplication;
import com.free.cast.listen.one.BroadCastActivity;
import com.free.cast.listen.one.CastActivity;
import com.free.cast.listen.one.Hot100Activity;
import com.free.cast.listen.one.MyCastActivity;
import com.free.cast.listen.one.net.log.NetClickLog;
import com.free.cast.listen.one.object.CastObject;
import com.free.cast.listen.one.object.DownloadCastArrayList;
import com.free.cast.listen.one.object.util.DownloadCastArrayListUtil;
import com.free.cast.listen.one.service.DownloadService;
import com.free.cast.listen.one.service.MediaPlayerService;
import com.elrotec.android.util.LogUtil;

import java.io.File;

public class NotificationReceiver extends BroadcastReceiver {
	/**
	 * Extra key for the action code. Senders put a value from 0 to 7 under it; a missing extra
	 * reads as -1 and falls through to the default branch.
	 */
	public static String INTENT_NOTIFICATION_RECEIVER_NAME = "INTENT_NOTIFICATION_RECEIVER_NAME";
	
	/**
	 * Set on each broadcast before dispatch, because receiverDownLoadExit needs a Context to save
	 * the trimmed download queue.
	 */
	private Context context;
	
	public void onReceive(Context context, Intent intent) {
		LogUtil.i("context = " + context + ", intent = " + intent);
		LogUtil.intent(intent);
		this.context = context;
		try{
			LogUtil.i("AppApplication.getMediaPlayerService() = " + AppApplication.getMediaPlayerService());
			
			int type = intent.getIntExtra(INTENT_NOTIFICATION_RECEIVER_NAME, -1);
			switch (type) {
			case 0:
				AppApplication.exit();
				break;
			case 1:
				receiverPrevCast();
				break;
			case 2:
				receiverSeek10Prev();
				break;
			case 3:
				receiverPlayPause();
				break;
			case 4:
				receiverSeek10Next();
				break;
			case 5:
				receiverNextCast();
				break;
			case 6:
				receiverChangeMode();
				break;
			case 7:
				// The cast to cancel arrives as a Serializable extra under DownloadService's key
				// and is cast to CastObject.
				receiverDownLoadExit((CastObject)intent.getSerializableExtra(DownloadService.INTENT_EXTRA_DOWNLOAD_NOTIFICATION_CAST));
				break;
			default:
				break;
			}
		}catch(Throwable e){
			LogUtil.e(e);
		}
	}
	
	private void receiverPrevCast(){
		try{
			MediaPlayerService mediaPlayerService = AppApplication.getMediaPlayerService();
			LogUtil.i("mediaPlayerService = " + mediaPlayerService);
			if(mediaPlayerService != null){
				// A missing broadcast object or previous cast throws, which sends control to the
				// catch so the toast appears. A null service skips everything silently, with no
				// toast.
				if(mediaPlayerService.getBroadCastObject() != null && mediaPlayerService.getBroadCastObject().getPrevCast() != null){
					mediaPlayerService.netReqBroadCast(mediaPlayerService.getBroadCastObject().getPrevCast(), 0);
					NetClickLog.netCastClickLog(mediaPlayerService.getBroadCastObject().getPrevCast().getCastId());
				} else {
					throw new NullPointerException();
				}
			}
		}catch(Throwable e){
			LogUtil.e(e);
			Toast.makeText(AppApplication.getAppContext(), "이전 캐스트가 없습니다.", Toast.LENGTH_SHORT).show();
		}
	}

	
	private void receiverSeek10Prev(){
		try{
			MediaPlayerService mediaPlayerService = AppApplication.getMediaPlayerService();
			LogUtil.i("mediaPlayerService = " + mediaPlayerService);
			if(mediaPlayerService != null){
				if(mediaPlayerService.getMediaPlayer() != null){
					// Steps back ten seconds and clamps at the start: for example, a position of
					// 4000 ms gives -6000, which becomes 0.
					int seek = mediaPlayerService.getMediaPlayer().getCurrentPosition() - 10000;
					if(seek < 0){
						seek = 0;
					}
					mediaPlayerService.getMediaPlayer().seekTo(seek);
				} else {
					// Thrown only so the catch logs the absent player.
					throw new NullPointerException();
				}
			}
		}catch(Throwable e){
			LogUtil.e(e);
		}
	}
	
	private void receiverPlayPause(){
		try{
			MediaPlayerService mediaPlayerService = AppApplication.getMediaPlayerService();
			LogUtil.i("receiverPlayPause::mediaPlayerService = " + mediaPlayerService);
			
			// With a player, this toggles it. Without one, it hands off to the BroadCastActivity
			// play button handler, if that activity exists.
			if(mediaPlayerService.getMediaPlayer() != null){
				LogUtil.d("receiverPlayPause::mediaPlayerService.getMediaPlayer().isPlaying() = " + mediaPlayerService.getMediaPlayer().isPlaying());
				if(mediaPlayerService.getMediaPlayer().isPlaying()){
					// The user-pause flag is set before pausing, and the play time is saved only
					// on this pause path.
					mediaPlayerService.setUserPause(true);
					mediaPlayerService.getMediaPlayer().pause();
					mediaPlayerService.savePlayTime();
				} else {
					mediaPlayerService.setUserPause(false);
					mediaPlayerService.getMediaPlayer().start();
				}
				
				// Rebuilt after the toggle, so isPlaying reports the new state and the
				// notification matches it.
				mediaPlayerService.setNotification(mediaPlayerService.getBroadCastObject().getCurrentCast().getProgramTitle(), mediaPlayerService.getBroadCastObject().getCurrentCast().getTitle(), mediaPlayerService.getMediaPlayer().isPlaying());
				
				if(BroadCastActivity.getInstance() != null){
					BroadCastActivity.getInstance().onResume();
				}
			} else {
				if(BroadCastActivity.getInstance() != null){
					BroadCastActivity.getInstance().onClickPlayImageButton();
				}
			}
		}catch(Throwable e){
			LogUtil.e(e);
		}
	}
	
	private void receiverSeek10Next(){
		try{
			MediaPlayerService mediaPlayerService = AppApplication.getMediaPlayerService();
			LogUtil.i("mediaPlayerService = " + mediaPlayerService);
			if(mediaPlayerService != null){
				if(mediaPlayerService.getMediaPlayer() != null){
					int seek = mediaPlayerService.getMediaPlayer().getCurrentPosition() + 10000;
					// Past the end, the seek lands two seconds before the end instead. For
					// example, with duration 60000 and position 55000, the target 65000 becomes
					// 58000, while position 49000 gives 59000, which is kept.
					if(seek > mediaPlayerService.getMediaPlayer().getDuration()){
						seek = mediaPlayerService.getMediaPlayer().getDuration() - 2000;
					}
					mediaPlayerService.getMediaPlayer().seekTo(seek);
				} else {
					throw new NullPointerException();
				}
			}
		}catch(Throwable e){
			LogUtil.e(e);
		}
	}
	
	private void receiverNextCast(){
		try{
			MediaPlayerService mediaPlayerService = AppApplication.getMediaPlayerService();
			LogUtil.i("mediaPlayerService = " + mediaPlayerService);
			if(mediaPlayerService != null){
				// Same pattern as the previous-cast case: missing data throws so the catch shows
				// the toast.
				if(mediaPlayerService.getBroadCastObject() != null && mediaPlayerService.getBroadCastObject().getNextCast() != null){
					mediaPlayerService.netReqBroadCast(mediaPlayerService.getBroadCastObject().getNextCast(), 0);
					NetClickLog.netCastClickLog(mediaPlayerService.getBroadCastObject().getNextCast().getCastId());
				} else {
					throw new NullPointerException();
				}
			}
		}catch(Throwable e){
			LogUtil.e(e);
			Toast.makeText(AppApplication.getAppContext(), "다음 캐스트가 없습니다.", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void receiverChangeMode(){
		try{
			MediaPlayerService mediaPlayerService = AppApplication.getMediaPlayerService();
			LogUtil.i("mediaPlayerService = " + mediaPlayerService);
			if(mediaPlayerService != null){
				mediaPlayerService.changedPlayMode();
				// The notification is refreshed after the mode change, using the player's current
				// play state.
				mediaPlayerService.setNotification(mediaPlayerService.getBroadCastObject().getCurrentCast().getProgramTitle(), mediaPlayerService.getBroadCastObject().getCurrentCast().getTitle(), mediaPlayerService.getMediaPlayer().isPlaying());
			}
			
			// Runs even when the service is null, so the activity still refreshes.
			if(BroadCastActivity.getInstance() != null){
				BroadCastActivity.getInstance().onResume();
			}
		}catch(Throwable e){
			LogUtil.e(e);
		}
	}
	
	private void receiverDownLoadExit(CastObject cast){
		try{
			DownloadService downloadService = AppApplication.getDownloadService();
			DownloadCastArrayList downloadCastArrayList = downloadService.getDownloadCastArrayList();
			// Cast ids are compared with equals. Only the first match is handled: the break right
			// after remove(i) ends the loop before the shifted indices are used.
			if(downloadCastArrayList != null && downloadCastArrayList.size() > 0){
				for(int i=0; i<downloadCastArrayList.size(); i++){
					LogUtil.e("downloadCastArrayList.get(i).getCastId() = " + downloadCastArrayList.get(i).getCastId() + ", cast.getCastId() = " + cast.getCastId());
					if(downloadCastArrayList.get(i).getCastId().equals(cast.getCastId())){
						File castFile = DownloadService.getCastFile(downloadCastArrayList.get(i));
						if(castFile != null && castFile.exists()){
							castFile.delete();
						}
						
						downloadCastArrayList.remove(i);
						// Saves the shortened queue with the Context taken from onReceive.
						DownloadCastArrayListUtil.save(context, downloadCastArrayList);
						
						break;
					}
				}
			}
			// The downloader is stopped and its notification removed whether or not a matching
			// cast was found.
			downloadService.setDownloaderStop();
			downloadService.removeNotification();
			
			if(CastActivity.getInstance() != null){
				CastActivity.getInstance().onResumeCastActivityCastTabView();
			}
			
			if(MyCastActivity.instance != null){
				MyCastActivity.instance.setDownloadViewResume();
			}
			
			if(Hot100Activity.instance != null){
				Hot100Activity.instance.onResume();
			}
			
			// After one second, the handler restarts the downloader if casts are still queued.
			handler.sendEmptyMessageDelayed(0, 1000);
		}catch(Throwable e){
			LogUtil.e(e);
		}finally{
			// In finally, so the cancellation toast shows even when the steps above threw.
			Toast.makeText(AppApplication.getAppContext(), "다운로드가 취소되었습니다.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Created without a Looper argument, so it binds to the Looper of the thread that constructs
	 * the receiver.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				//다운로드 시작인 경우(다운로드 큐에 캐스트가 있는 경우)
				DownloadCastArrayList downloadCastArrayList = AppApplication.getDownloadService().getDownloadCastArrayList();
				// An empty or missing queue leaves the downloader stopped.
				if(downloadCastArrayList != null && downloadCastArrayList.size() > 0){
					AppApplication.getDownloadService().setDownloaderStart();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
}
