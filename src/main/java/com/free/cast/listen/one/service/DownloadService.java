/*
 * Queues cast audio files for download and fetches them one at a time on a background thread, for
 * clients that bind through DownloadServiceBinder. onBind creates the download folder, loads the
 * saved list and returns the binder. addDownloadList puts a cast at the front of the list, saves
 * it, and then starts or wakes the single Downloader thread. On each pass that thread reloads the
 * saved list, resumes one file from its current length with an HTTP Range request, and saves the
 * list with the cast marked completed. Progress appears in an ongoing foreground notification and
 * on the cast and MyCast screens, and completion replaces it with a tap-to-open notification and a
 * media scan. The list field is shared by binder callers and the thread, and onCreate must run
 * first because it resolves the foreground methods that every notification call uses.
 */
package com.free.cast.listen.one.service;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.free.cast.listen.one.AppApplication;
import com.free.cast.listen.one.BroadCastActivity;
import com.free.cast.listen.one.CastActivity;
import com.free.cast.listen.one.MenuTabActivity;
import com.free.cast.listen.one.MyCastActivity;
import com.free.cast.listen.one.object.BroadCastObject;
import com.free.cast.listen.one.object.CastObject;
import com.free.cast.listen.one.object.DownloadCastArrayList;
import com.free.cast.listen.one.object.util.DownloadCastArrayListUtil;
import com.free.cast.listen.receiver.NotificationReceiver;
import com.google.gson.Gson;
import com.elrotec.android.util.DateUtil;
import com.elrotec.android.util.ExternalStorageUtils;
import com.elrotec.android.util.LogUtil;
import com.elrotec.android.util.StringUtils;
import com.calteto.android.freecast.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class DownloadService extends Service 
{
	public static final String SERVICE_NAME = "com.calteto.android.freecast.downloadservice";

	/**
	 * The downloading id is used for the ongoing progress notification that holds the service in
	 * the foreground. The completion id is used for the finished notice. removeNotification and
	 * setDownloaderStop cancel both.
	 */
	public static final int NOTIFICATION_DOWNLOADING_ID 	= 66431005;
	public static final int NOTIFICATION_COMPLETION_ID 		= 66923406;
	/**
	 * The first key marks a BroadCastActivity launch that came from the completion notification.
	 * The second carries the CastObject, in both the exit broadcast and the completion intent.
	 */
	public static final String INTENT_EXTRA_DOWNLOAD_NOTIFICATION 			= "INTENT_EXTRA_DOWNLOAD_NOTIFICATION";
	public static final String INTENT_EXTRA_DOWNLOAD_NOTIFICATION_CAST 		= "INTENT_EXTRA_DOWNLOAD_NOTIFICATION_CAST";

	/**
	 * Stays null until onBind loads it. The Downloader replaces it from storage on every pass, so
	 * a cast that is only added in memory and never saved is not seen by the thread.
	 */
	private DownloadCastArrayList downloadCastArrayList;
	
	/**
	 * Set only when external storage is mounted, and otherwise left at its earlier value.
	 * getCastFile and getCastFolder build the same path themselves and do not read this field.
	 */
	private File downloadFolder;
	/**
	 * Static so that the static isExternalStorage() can report what the last makeDownloadDirectory
	 * call found.
	 */
	private static boolean isExternalStorage;

	/**
	 * Holds at most one worker thread. It is null before the first setDownloaderStart and after
	 * setDownloaderStop.
	 */
	private Downloader downloader;

	private final IBinder downloadServiceBinder 	= new DownloadServiceBinder();

    private NotificationManager mNotificationManager;
    
    // Notification
    private static Notification downloadNotification;

    /**
     * Looks up startForeground and stopForeground by reflection, and falls back to setForeground
     * when they are absent. The startForegroundCompat and stopForegroundCompat wrappers choose
     * their path from which of the three Method fields is non-null.
     */
    @Override
    public void onCreate() {
    	LogUtil.e("************************************************");
        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        try 
        {
			// getMethod searches public methods, including those inherited from Service, so the
			// lookup finds the platform method when it exists.
			mStartForeground 		= getClass().getMethod("startForeground", mStartForegroundSignature);
            mStopForeground 		= getClass().getMethod("stopForeground", mStopForegroundSignature);
		} 
        catch (NoSuchMethodException e) 
        {
            // Running on an older platform.
            mStartForeground = mStopForeground = null;
            try 
            {
                mSetForeground 	= getClass().getMethod("setForeground", mSetForegroundSignature);
            } 
            catch (NoSuchMethodException de) 
            {
                // Creation stops here when neither API exists, so the wrappers never run with all
                // three Method fields null.
                throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
            }

            super.onCreate();
        }
    }
    
    @Override
    public void onStart(Intent intent, int startId) 
    {
    	// Only logs and delegates; the service does its work through binding, not through start
    	// intents.
    	LogUtil.e("************************************************");
        LogUtil.i("intent = " + intent);
        
        super.onStart(intent, startId);        
    }
 
    @Override
    public IBinder onBind(Intent intent) 
    {
    	LogUtil.e("************************************************");
        LogUtil.i("intent = " + intent);

        // Everything in onBind sits in one try block, so a failure is logged and the binder is
        // still returned with whatever state was reached.
        try
        {        
        	makeDownloadDirectory();

            downloadCastArrayList = DownloadCastArrayListUtil.loadData(this);
        	
        	LogUtil.i("downloadCastArryaList = " + (downloadCastArrayList == null ? null : downloadCastArrayList.size()));
        	
            SharedPreferences preferences =  getSharedPreferences("freecastlisten_preference", MODE_PRIVATE);
            // With the rename preference set, completed entries whose file has gone are dropped.
            // The loop runs from the end so that remove(i) shifts only entries already checked.
            boolean isMp3Rename = preferences.getBoolean("PREFERENCE_KEY_VERSION_UPGRADE_MP3_FILE_RENAME", false);
            LogUtil.e("다운로드 서비스 isMp3Rename  상태 = " + isMp3Rename);
            if(isMp3Rename) {
            	for(int i = downloadCastArrayList.size() - 1; i>=0; i--)
                {
                    CastObject c = downloadCastArrayList.get(i);
                     
                    if(c.isDownloadCompleted())
                    {
                        File f = getCastFile(c);
                        if(!f.exists()) 
                        {
                            LogUtil.e("파일 존재 하지 않는다. 리스트에서 제거 ");
                            downloadCastArrayList.remove(i);
                        }
                    }
                }
            }
        	
        	// The list is saved back even when nothing was removed.
        	DownloadCastArrayListUtil.save(this, downloadCastArrayList);
        }
        catch(Exception e)
        {
        	LogUtil.e(e);
        }
        
        return downloadServiceBinder;
    }

    @Override
    public void onDestroy() 
    {
    	LogUtil.e("************************************************");
    	
    	// On the newer API, stopForegroundCompat ignores the id and removes the foreground
    	// notification. On the old API it cancels that id.
    	stopForegroundCompat(NOTIFICATION_DOWNLOADING_ID);
    	stopForegroundCompat(NOTIFICATION_COMPLETION_ID);
    	
    	if(downloader != null)
    	{
    		downloader.interrupt();
    		// The interrupt ends the thread in its catch; isAlive is also cleared so the run loop
    		// ends where the interrupt comes after its last check.
    		downloader.isAlive = false;
    	}
    	
        super.onDestroy();
    }
    
    /**
     * Leaves the foreground state and cancels both notification ids. It does not touch the
     * downloader thread.
     */
    public void removeNotification()
    {
    	try
    	{
    		stopForegroundCompat(NOTIFICATION_DOWNLOADING_ID);
        	stopForegroundCompat(NOTIFICATION_COMPLETION_ID);
        	
    		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    		nm.cancel(NOTIFICATION_DOWNLOADING_ID);
    		
    		nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    		nm.cancel(NOTIFICATION_COMPLETION_ID);
    	}
    	catch(Exception e)
    	{
    		LogUtil.e(e);
    	}
    }

    // Notification 추가
    public void setDownloadingNotification(CastObject cast, int progress)
    {
    	// Builds a fresh notification only while the downloader is active and not interrupted.
    	// Otherwise downloadNotification keeps its earlier object, which may be null.
    	LogUtil.d("eTitle = " + cast.getTitle() + ", progress = " + progress);
        try
        {
    		if(downloader.isActive && !downloader.isInterrupted())
    		{
    			// 이전 Notification 지우기
    			if(downloadNotification != null)
    				downloadNotification = null;
    				
    			Intent exitIntent = new Intent(this, NotificationReceiver.class);
    			// The value 7 selects the action in NotificationReceiver. The same request code 7
    			// with FLAG_UPDATE_CURRENT makes the exit button carry the current cast's extras.
    			exitIntent.putExtra(NotificationReceiver.INTENT_NOTIFICATION_RECEIVER_NAME, 7);
    			exitIntent.putExtra(INTENT_EXTRA_DOWNLOAD_NOTIFICATION_CAST, cast);

    			int intentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
    			PendingIntent exitPendingIntent = PendingIntent.getBroadcast(this, 7, exitIntent, intentFlag);

    			RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_download_progress);
    			// The bar maximum is 100, so progress is a percentage. The read loop passes 0 at
    			// start, and the finished download passes 100.
    			remoteViews.setProgressBar(R.id.notification_downloading_progressbar, 100, progress, false);
    			remoteViews.setTextViewText(R.id.notification_downloading_title_textview, cast.getTitle().trim());
    			remoteViews.setTextViewText(R.id.notification_downloading_rate_textview, progress + "%");
    			remoteViews.setOnClickPendingIntent(R.id.notification_exit_image_button, exitPendingIntent);

    			String notificationMessage = "캐스트 다운로드를 시작합니다.";
    			downloadNotification = new Notification(R.drawable.ic_launcher, notificationMessage, System.currentTimeMillis());
    			downloadNotification.contentView = remoteViews;
    			// An ongoing notification cannot be cleared by the user while the download runs.
    			downloadNotification.flags |= Notification.FLAG_ONGOING_EVENT; // 상단에 계속 떠있을 수 있도록
    			// Posts the notification under the downloading id and marks the service foreground
    			// in the same call.
    			startForegroundCompat(NOTIFICATION_DOWNLOADING_ID, downloadNotification);
    		}
        }
        catch(Exception e)
        {
    		LogUtil.e(e);
        }
    }

    public void setCompletionNotification(CastObject cast)
    {
    	LogUtil.d("eTitle = " + cast.getTitle());

    	// Removing the progress notification has its own try block, so a failure there still lets
    	// the completion notice post below.
    	try
		{ 
            stopForegroundCompat(NOTIFICATION_DOWNLOADING_ID);
            
            NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(NOTIFICATION_DOWNLOADING_ID);
		}
    	catch(Exception e)
    	{
    		LogUtil.e(e);
		}
    	
    	try
    	{
			// 다운로드 완료를 알리는 notification 을 추가한다.
			RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_download_completion);
			remoteViews.setTextViewText(R.id.notification_completion_title_textview, cast.getTitle().trim());
			remoteViews.setTextViewText(R.id.notification_completion_time_textview, DateUtil.getATime());
	        
			Intent intent = new Intent(this, BroadCastActivity.class);
			intent.putExtra(INTENT_EXTRA_DOWNLOAD_NOTIFICATION, true);
			intent.putExtra(INTENT_EXTRA_DOWNLOAD_NOTIFICATION_CAST, cast);
			// SINGLE_TOP reuses a BroadCastActivity already at the top instead of stacking a new
			// one.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			// Request code 100 differs from the exit button's 7, so the two PendingIntents never
			// replace each other. FLAG_UPDATE_CURRENT gives the one completion notification the
			// newest cast's extras.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notification = new Notification(R.drawable.ic_launcher, cast.getTitle() + "다운로드가 완료되었습니다.", System.currentTimeMillis());
			notification.contentIntent = pendingIntent;
			notification.contentView = remoteViews;
			// Plain assignment leaves only auto-cancel set, so tapping the notice both opens the
			// activity and dismisses it.
			notification.flags = Notification.FLAG_AUTO_CANCEL; 
	        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_COMPLETION_ID, notification); 
        }
    	catch(Exception e)
    	{
    		LogUtil.e(e);
        }

    }
    
    /**
     * Returns the live list shared with the thread. Each pass reloads the list into this field, so
     * a reference a caller keeps can stop matching the service's current list.
     */
    public DownloadCastArrayList getDownloadCastArrayList() {
		return downloadCastArrayList;
	}

	private void makeDownloadDirectory() 
	{
		 try
		 {
			 // SD카드가 외부저장공간이 마운트 되어 있는 경우에는 SD 카드 이름으로
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				// Creates the parent folder first and then the named download folder inside it, so
				// both exist before any cast file is created.
				File radioPod = new File(Environment.getExternalStorageDirectory(), "RadioPod/download");
				if(radioPod.exists() == false)		radioPod.mkdirs();
				
				downloadFolder = new File(Environment.getExternalStorageDirectory(), "RadioPod/download/라디오팟 다운로드");
                
				if(downloadFolder.exists() == false)
				{
					downloadFolder.mkdirs();
				}
				isExternalStorage = true;
			}
			else
			{
				// When storage is not mounted, no folder is created and downloadFolder is not
				// reset.
				isExternalStorage = false;
			} 

			LogUtil.i("isExternalStorage = " + isExternalStorage);
			LogUtil.i("downloadFolder = " + downloadFolder);
		 }
		 catch(Throwable e)
		 {
			 LogUtil.e(e);
		 }
	}

	/**
	 * Caps the list at 100 entries. With 99 entries the cast is added, making 100; with 100 the
	 * dialog is shown. The context must be able to show an AlertDialog, so an activity is
	 * expected.
	 */
	public void addDownloadList(Context context, CastObject cast) 
	{
		try
		{
			if(downloadCastArrayList.size() < 100)
			{
				boolean isSaved =false;
				
				// 다운로드 중복 체크
				for(CastObject c : downloadCastArrayList)
				{
					// A cast already in the list, matched by castId, is not added again. The
					// downloader is still kicked below, so adding a failed cast again resumes the
					// queue.
					if(c.getCastId().equals(cast.getCastId()))
					{
						isSaved = true;
					}
				}
				
				if(!isSaved)
				{
					// Inserting at index 0 while the thread scans from the end makes the oldest
					// queued cast download first.
					downloadCastArrayList.add(0, cast);
					
					// The save must come before setDownloaderStart, because the thread reads the
					// saved list, not this field.
					DownloadCastArrayListUtil.save(this, downloadCastArrayList);
				}
				
				LogUtil.i("downloader = " + downloader);
				
				setDownloaderStart();
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("알림");
				builder.setMessage("더 이상 등록할 수 없습니다.\n리스트 삭제 후 이용해 주세요");
				builder.setPositiveButton("확인", null);
				builder.show();
			}
		}
		catch(Throwable e)
		{
			LogUtil.e(e);
		}
	}

	// start (or resume)
	public void setDownloaderStart()
	{
		try
		{
			// Creating a Downloader also starts it. An existing thread that is already active is
			// left alone, since it will reach this cast on a later pass.
			if(downloader == null)
			{
				downloader = new Downloader();
			}
			else
			{
				if(downloader.isActive == false)
				{
					// isActive is set before notify, so the wait loop in run sees true and goes on
					// instead of waiting again.
					downloader.isActive = true;
					// notify requires holding lockObject's monitor, which is the same lock run
					// waits on.
					synchronized (downloader.lockObject)
					{
						downloader.lockObject.notify();
					}
				}
			}
		}
		catch(Throwable e)
		{
			LogUtil.e(e);
		}
	}
	
	// stop (kill)
	public void setDownloaderStop()
	{
		try
		{
			// The interrupt makes the thread end in its catch. Dropping the reference makes the
			// next setDownloaderStart create a new thread.
			if(downloader != null)
			{
				downloader.interrupt();
				downloader = null;
			}
			
			stopForegroundCompat(NOTIFICATION_DOWNLOADING_ID);
    		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    		nm.cancel(NOTIFICATION_DOWNLOADING_ID);
    		
    		nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    		nm.cancel(NOTIFICATION_COMPLETION_ID);
		}
		catch(Throwable e)
		{
			LogUtil.e(e);
		}
	}
	
	/**
	 * Sets the flag without notify. With false, the thread stops progress updates and parks at the
	 * next pass. With true it does not wake a thread that is already waiting; only
	 * setDownloaderStart does that.
	 */
	public void setActive(boolean isActive)
	{
		downloader.isActive = isActive;
	}
	
	private void checkProgramId(CastObject c)
	{
		// Fetches data only when the cast has no programId. It reads the broadcast JSON from the
		// API URL built with the castId and copies the current cast's programId onto c.
		String programId = c.getProgramId();
		InputStream in = null;
				
		try
		{
			if(programId == null)
			{
				// The URL comes from a format string resource, with the castId filled in as its
				// argument.
				String castUrl = String.format(AppApplication.getAppContext().getString(R.string.api_broad_cast_json), c.getCastId());
				
				URL url = new URL(castUrl);
		    	URLConnection con = url.openConnection();
		    	con.setConnectTimeout(30000);
		    	con.setReadTimeout(30000);
	            
	            con.setUseCaches(false);
		    	con.connect();

	            in = con.getInputStream();
	            ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            
	            byte[] buffer = new byte[2048];//2Kbyte
	            int readcount = 0;
	            // The whole response is read into memory, 2 KB at a time, before it is parsed.
	            while((readcount = in.read(buffer)) != -1)
	            {
	                baos.write(buffer, 0, readcount);
	            }
	            baos.flush();
	            baos.close();
	            in.close();
	            
	            // The bytes are decoded with the platform default charset.
	            String json = new String(baos.toByteArray());
	            
	            LogUtil.d("json = " + json);
				
				Gson gson = new Gson();
				BroadCastObject resBroadCastObject = gson.fromJson(json, BroadCastObject.class);
				LogUtil.d("resBroadCastObject.getCurrentCast().getProgramId() = " + resBroadCastObject.getCurrentCast().getProgramId());
				
				c.setProgramId(resBroadCastObject.getCurrentCast().getProgramId());
			}
		}
		catch(Throwable e)
		{
			LogUtil.e(e);
			try
			{
				if(in != null)	in.close();
			}
			catch(IOException e2)
			{
				LogUtil.e(e2);
			}
		}
	}
	
	/**
	 * The single worker thread. lockObject is the monitor it parks on, isActive false makes it
	 * wait, and isAlive false ends its loop.
	 */
	private class Downloader extends Thread
	{
		private Object lockObject = new Object();
		private boolean isAlive = true;
		private boolean isActive = true;

		public Downloader()
		{
			// Starting in the constructor means new Downloader() alone begins the work.
			start();
		}

		@Override
		public void run()
		{
			CastObject castObject;
			RandomAccessFile output = null;
			InputStream inputStream = null;
	        
			while(isAlive && !isInterrupted())
			{
				try
				{
					synchronized (lockObject)
					{
						LogUtil.i("run. synchronized synchronized (lockObject) isActivie = " + isActive);
						// The wait is in a loop so a wake-up without isActive set waits again.
						while(!isActive)
						{
							lockObject.wait();
						}
					}
					
					castObject = null;
					
					// Reloading from storage each pass replaces the service's field. It is how
					// casts saved by addDownloadList and completions saved by earlier passes are
					// seen.
					downloadCastArrayList 	= DownloadCastArrayListUtil.loadData(AppApplication.getAppContext());
					
					LogUtil.i("run. downloadCastArrayList = " + (downloadCastArrayList == null ? null : downloadCastArrayList.size()));
					
					for(int i = downloadCastArrayList.size() - 1; i>=0; i--)
					{
						LogUtil.d("downloadCastArrayList.get(" + i + ").isDownloadCompleted() = " + downloadCastArrayList.get(i).isDownloadCompleted());
						
						// Chooses the highest-index entry that is incomplete or has no file. In [C
						// incomplete, B done with file, A done without file], A at index 2 is
						// chosen and downloaded again.
						if(!downloadCastArrayList.get(i).isDownloadCompleted() || !getCastFile(downloadCastArrayList.get(i)).exists())
						{
							castObject = downloadCastArrayList.get(i);
							break;
						}
					}
					
					// Nothing to download: the thread sets itself inactive, and on the next pass
					// it waits for setDownloaderStart.
					if(castObject == null || downloadCastArrayList.size() <= 0)
					{
						isActive = false;
						LogUtil.i("run. 다운로드 받을 캐스트가 없다. isActive = false");
						continue;
					}

					LogUtil.i("castObject = " + castObject.toString());

                    // Runs before the file path is built, so a programId fetched here is already
                    // set on the cast when it is saved.
                    checkProgramId(castObject);

					long fileSize	= 0;
					long remains 	= 0;
					long lengthOfFile = 0;

					File programFolder = getCastFolder();
					if(programFolder.exists() == false)
					{
						programFolder.mkdirs();
					}

					File castFile = getCastFile(castObject);
					if(castFile.exists() == false) 
					{
						// An empty file gives a length of 0, so a new download starts at byte 0.
						castFile.createNewFile(); 
					} 

					LogUtil.i("castFile = " + castFile);

					output = new RandomAccessFile(castFile.getAbsolutePath(), "rw");
					// The current file length is the resume point. With 3,145,728 bytes on disk,
					// the request asks for bytes=3145728-.
					fileSize = output.length();
					output.seek(fileSize);

					String downloadUrl = castObject.getMp3Url();

					LogUtil.e("download Url = " + downloadUrl);

					URL url = new URL(downloadUrl);
					
					inputStream = null;

					// https URLs go through the Apache HttpClient from getHttpClient, and others
					// through HttpURLConnection. Both send the same Range header.
					if(downloadUrl.startsWith("https:"))
					{
						LogUtil.e("https 로 다운로드 ");
						HttpClient con = getHttpClient();
						HttpGet http = new HttpGet(downloadUrl);
						// 이어받기: 이미 받은 부분 이후부터 요청
						http.setHeader("Range", "bytes=" + String.valueOf(fileSize) + "-");

						HttpResponse response = con.execute(http);
			    		HttpEntity httpEntity = response.getEntity();
			    		
						// For a 206 answer this is the number of remaining bytes. It is -1 when
						// the server reports no length.
						remains = httpEntity.getContentLength();
						// A server that ignores the range answers 200 with the whole file instead
						// of 206 with the rest, so the file is written again from its start. A 200
						// with an empty body has nothing to add and keeps the file.
						if(fileSize > 0 && response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK && remains != 0)
						{
							output.setLength(0);
							fileSize = 0;
						}
						// With 3,145,728 bytes on disk and 7,340,032 remaining, the expected total
						// is 10,485,760. After a 200 reset, it is just the full body length.
						lengthOfFile = fileSize + remains;
						
						inputStream = httpEntity.getContent();
						LogUtil.e("fileSize = " + fileSize + ", remains = " + remains);
						LogUtil.e("https inputStream = " + inputStream);
					}
					else
					{
						LogUtil.e("http 로 다운로드 ");

						HttpURLConnection con = (HttpURLConnection)url.openConnection();
						con.setRequestProperty("Range", "bytes=" + String.valueOf(fileSize) + "-");
						con.setConnectTimeout(30000);
						con.setReadTimeout(30000);
						con.connect();

						LogUtil.d("con = " + con);
						LogUtil.d("con.getContentLength() = " + con.getContentLength());
						
						// getContentLength returns an int, which is widened to long here, so -1
						// still means that no length was reported.
						remains = con.getContentLength();
						
						LogUtil.d("remains = " + remains);
						
						// As on the https path: a 200 with a body is the whole file.
						if(fileSize > 0 && con.getResponseCode() == HttpURLConnection.HTTP_OK && remains != 0)
						{
							output.setLength(0);
							fileSize = 0;
						}
						lengthOfFile = fileSize + remains;

						// Buffering wraps the connection stream for the chunked reads below.
						inputStream = new BufferedInputStream(con.getInputStream());
						
						LogUtil.i("fileSize = " + fileSize + ", remains = " + remains);
						LogUtil.i("http inputStream = " + inputStream);
					}

					// A length of -1 (not reported, e.g. chunked encoding) is read to the end of the
					// body as well; only a reported 0 leaves nothing to read.
					if(remains != 0)
					{
						// Builds the progress notification at 0 before reading, because the loop
						// changes downloadNotification in place instead of building a new one.
						setDownloadingNotification(castObject, 0);

						byte[] data = new byte[4086];
						int count;
						
						long total = 0;
						long sTime = System.currentTimeMillis();
						long listViewOnResumeSTime = System.currentTimeMillis();

						// Reads until the end of the body. Each chunk is appended at the seek
						// position set above.
						while((count = inputStream.read(data)) != -1)
						{
							// total counts only the bytes of this request. For a fresh
							// 10,485,760-byte download, 5,242,880 bytes read gives a percent of
							// 50.
							total += count;
							output.write(data, 0, count);

							// Computed in long so total * 100 cannot overflow int on large files.
							// Without a reported length it stays 0 until the end.
							int percent = remains > 0 ? (int)(total * 100 / lengthOfFile) : 0;

			    			// The notification is updated at most about once a second, and only
			    			// while the thread is active and not interrupted. It is posted again
			    			// under the same id.
			    			if(System.currentTimeMillis() - sTime > 1000 && isActive && !isInterrupted())
			    			{
			    				sTime = System.currentTimeMillis();
			    				
								downloadNotification.contentView.setProgressBar(R.id.notification_downloading_progressbar, 100, percent, false);
				    			downloadNotification.contentView.setTextViewText(R.id.notification_downloading_rate_textview, percent + "%");
				    			
				    			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				    			notificationManager.notify(NOTIFICATION_DOWNLOADING_ID, downloadNotification);
			    			}
			    			
			    			// Every 1.5 seconds, or at 100%, the matching list entry gets the
			    			// percent in memory only, without saving. The cast and MyCast screens
			    			// are then asked to refresh on their UI threads.
			    			if(System.currentTimeMillis() - listViewOnResumeSTime > 1500 || percent == 100)
			    			{
			    				listViewOnResumeSTime = System.currentTimeMillis();
			    			
					    		if(downloadCastArrayList != null && downloadCastArrayList.size() > 0)
					    		{
					    			for(int i = 0; i < downloadCastArrayList.size(); i++)
					    			{
					    				if(downloadCastArrayList.get(i).getCastId().equals(castObject.getCastId()))
					    				{
					    					downloadCastArrayList.get(i).setDownloadPercent(percent);
					    					
											if(CastActivity.getInstance() != null)
											{
												// Posted to the activity's UI thread because views
												// cannot be touched from this thread. Errors inside
												// the refresh are swallowed so they cannot stop the
												// download.
												CastActivity.getInstance().runOnUiThread(new Runnable() {
													@Override
													public void run() {
														try
														{
															CastActivity.getInstance().onResumeCastActivityCastTabView();
														}
														catch(Exception ex){}
													}
												});
											}
											
											LogUtil.e("############# downloadCastArrayList.get(i).getCastId() = " + downloadCastArrayList.get(i).getCastId());
											LogUtil.e("############# downloadCastArrayList.get(i).getDownloadPercent() = " + downloadCastArrayList.get(i).getDownloadPercent());
											LogUtil.e("############# castObject.getCastId() = " + castObject.getCastId());
											LogUtil.e("############# percent = " + percent);
				
											// 다운로드 리스트를 갱신한다. 
											if(MyCastActivity.instance != null)
											{
												MyCastActivity.instance.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														try
														{
															MyCastActivity.instance.setDownloadViewResume();
														}
														catch(Exception ex){}
													}
												});
											}
					    					// Cast ids are matched, so only the first matching
					    					// entry is updated.
					    					break;
					    				}
					    			}
					    		}
			    			}

							// interrupted() clears the flag as it checks it. The streams are
							// closed and InterruptedException is thrown so the catch returns and
							// the thread ends.
							if(interrupted())
							{
				    			try
				    			{
					    			output.close();
					    			inputStream.close();
				    			}
				    			catch(Exception e)
				    			{
				    				LogUtil.e(e);
				    			}

								throw new InterruptedException("service interrupted!!");
							}
						}
					}

					// Shows the full bar, but only if the thread is still active.
					setDownloadingNotification(castObject, 100);
					
					output.close();
					inputStream.close();

					setCompletionNotification(castObject);
					
					castObject.setDownloadCompleted(true);
					// A 5,767,168-byte file becomes "5.5 MB" (5,767,168 / 1024 / 1024 = 5.5).
					castObject.setFileSize(String.format("%.1f", (castFile.length() / 1024f / 1024f)) + " MB");
					
					// Saving the completed flag keeps the next pass's reload from choosing this
					// cast again.
					DownloadCastArrayListUtil.save(AppApplication.getAppContext(), downloadCastArrayList);
					LogUtil.i("run. " + downloadCastArrayList.toString());


		    		try
		    		{
						// 다운로드 리스트를 갱신한다. 
						if(MyCastActivity.instance != null)
						{
							MyCastActivity.instance.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									MyCastActivity.instance.setDownloadViewResume();
								}
							});
						}
		    		}
		    		catch(Throwable e)
		    		{
		    			LogUtil.e(e);
		    		}

		    		// The scan makes the finished file visible to media apps. A failure to start
		    		// it is only logged.
		    		try
		    		{
		        		// Trigger the MediaScanner to scan the file
		        		new SingleMediaScanner(getApplicationContext(), castFile);
		    		}
		    		catch(Throwable e)
		    		{
		    			LogUtil.e(e);
		    		}
				}
				catch (Throwable e)
				{
					// Any failure, including the thrown InterruptedException, leaves the thread
					// inactive, so it parks unless something wakes it.
					e.printStackTrace();
					LogUtil.e(e);
					isActive = false;

					// The file and the response are closed on any failure, not only on a stop.
					try
					{
						if(output != null)		output.close();
						if(inputStream != null)	inputStream.close();
					}
					catch(Throwable e2)
					{
						LogUtil.e(e2);
					}

					// activity 에서 stopService(intent) 메소드를 실행하거나 "MENU"를 눌러서 스레드를 종료시켰을 경우에는 ... 스레드를 끝낸다.
                    if(e instanceof InterruptedException)
					{
                    	// setDownloaderStop or onDestroy interrupted this thread: it ends here, and the
                    	// next setDownloaderStart makes a new one.
                    	return;
					}
					else
					{
			    		// Reached for failures other than an interrupt, after the user has been
			    		// told about the error.
			    		try
			    		{
							// This thread has no looper, so the toast is shown from the main thread.
							// The thread then waits (isActive is false) until setDownloaderStart
							// wakes it, e.g. when the user downloads the cast again in MyCast.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									try
									{
										Toast t;
										t = Toast.makeText(MenuTabActivity.getInstance(), "다운로드 중 오류가 발생하여 다운로드가 중단되었습니다.\nMyCast > 다운로드 리스트에서 재 다운로드 하시기 바랍니다.", Toast.LENGTH_SHORT);
										t.setGravity(Gravity.CENTER, 0, 0);
										t.show();
									}
									catch(Throwable e3)
									{
										LogUtil.e(e3);
									}
								}
							});
							// continue skips setDownloaderStart below, so the thread parks instead
							// of retrying the same cast on its own.
							continue;
			    		}
			    		catch(Throwable e2)
			    		{
			    			// Nothing. 
			    		}
					}

					// Reached only if posting the toast failed. setDownloaderStart sets isActive
					// back to true, so the next pass tries again.
					setDownloaderStart();
				}
			}
		}
	}

	public boolean isDownloaderActive()
	{
		// A thread that is parked or missing reports false, so this says whether a download is
		// under way or queued to run.
		if(downloader != null && downloader.isActive)
			return true;
		else
		    return false;
	}
	
	public static boolean isExternalStorage()
	{
		return isExternalStorage;
	}

	public static boolean checkSdcardSpace() 
	{
		boolean isCondition = false;

		LogUtil.i("ExternalStorageUtils.getAvailableSize()  = " + ExternalStorageUtils.getAvailableSize());

		// 200L * 1024 * 1024 is 209,715,200, matching the 200 MB in the comment. A smaller amount
		// reported by ExternalStorageUtils gives false.
		if(ExternalStorageUtils.getAvailableSize() >= 200L * 1024 * 1024) // 200 MB 이상일 경우
			isCondition = true;

		return isCondition;
	}
     
    @SuppressLint("DefaultLocale")
    public static File getCastFile(CastObject c)
	{
    	File castFile = null;
		
		try
		{
			// The name is the title with special characters and double spaces removed, then an
			// underscore and the castId.
			String castFileName = StringUtils.getClearDoubleSpace(StringUtils.getClearSpecialCharacter(c.getTitle()));
			castFileName += "_" + c.getCastId();
			
			// The extension is the last dot-separated part of the URL, lowercased. For
			// ".../a.MP3?x=1" the part is "mp3?x=1", which the query cut below makes "mp3".
			String[] castFormats = c.getMp3Url().split("[.]");
			String fileFormat = castFormats[castFormats.length-1].toLowerCase();
			if(fileFormat.contains("?"))
			{
				LogUtil.d("파일포멧에 파라미터가 붙어 있다.");
				fileFormat = fileFormat.split("\\?")[0];
			}
			
			StringBuilder nameBuilder = new StringBuilder();
			nameBuilder.append("RadioPod/download/라디오팟 다운로드"); // 폴더
			nameBuilder.append(File.separator);
			// Dashes are removed from the air date, which then prefixes the title, so the files
			// sort by air date.
			nameBuilder.append(c.getAirDate().replaceAll("-", "") + "_");	// 년/월/일
			nameBuilder.append(castFileName);	// 캐스트 제목_아이디
			nameBuilder.append(".");
			nameBuilder.append(fileFormat);

			LogUtil.d("cast file name = " + nameBuilder.toString());

			// The path is built under external storage whether or not it is mounted. On any
			// exception, such as a missing title or URL, null is returned.
			castFile = new File(Environment.getExternalStorageDirectory(), nameBuilder.toString());
		}
		catch(Throwable e)
		{
			LogUtil.e(e);
		}
		
		return castFile;
	}
    
    public static File getCastFolder()
    {
    	File downloadFolder = null;
    	
    	try
    	{
			// The same folder path as makeDownloadDirectory and getCastFile. It does not check
			// whether storage is mounted.
			downloadFolder = new File(Environment.getExternalStorageDirectory(), "RadioPod/download/라디오팟 다운로드");
    	}
    	catch(Throwable e)
    	{
    		LogUtil.e(e);
    	}
    	
    	return downloadFolder;
    }

	/**
	 * Parameter lists used by the onCreate lookups: setForeground(boolean), startForeground(int,
	 * Notification) and stopForeground(boolean).
	 */
	private static final Class<?>[] mSetForegroundSignature 	= new Class[] { boolean.class };
	private static final Class<?>[] mStartForegroundSignature 	= new Class[] { int.class, Notification.class };
	private static final Class<?>[] mStopForegroundSignature 	= new Class[] { boolean.class };

	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;

	/**
	 * Argument arrays reused on every call; each wrapper fills its array just before invoking.
	 */
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	
	void invokeMethod(Method method, Object[] args) 
	{
		try 
	    {
			// Failures inside the invoked method or access errors are logged and swallowed, so the
			// caller carries on as if the call had worked.
			method.invoke(this, args);
	    } 
		catch (InvocationTargetException e) 
	    {
			LogUtil.e("Unable to invoke method" + e.toString());
	    } 
	    catch (IllegalAccessException e) 
	    {
	    	LogUtil.e("Unable to invoke method" + e.toString());
	    }
	}
	
	/**
 	* This is a wrapper around the new startForeground method, using the older
 	* APIs if it is not available.
 	*/
 	void startForegroundCompat(int id, Notification notification)
 	{ 
 		LogUtil.i("id = " + id + ", notification = " + notification);
 	    // If we have the new startForeground API, then use it.
 		LogUtil.i("mStartForeground = " + mStartForeground);
 		if (mStartForeground != null) 
 		{
 			mStartForegroundArgs[0] = Integer.valueOf(id);
 			mStartForegroundArgs[1] = notification;
 			// The newer API posts the notification itself, so no separate notify is needed on this
 			// path.
 			invokeMethod(mStartForeground, mStartForegroundArgs);
 			return;
 	    }
 	    
		// Fall back on the old API. 
 		mSetForegroundArgs[0] = Boolean.TRUE;
 		invokeMethod(mSetForeground, mSetForegroundArgs);
 		// The old setForeground takes no notification, so the notification is posted separately
 		// under the same id.
 		mNotificationManager.notify(id, notification);
	}

 	/**
 	* This is a wrapper around the new stopForeground method, using the older
 	* APIs if it is not available.
 	*/
	public void stopForegroundCompat(int id)
	{
		// If we have the new stopForeground API, then use it.
		if (mStopForeground != null)
		{
			// Passing true also removes the foreground notification. On this path the id is not
			// used, so either id gives the same result.
			mStopForegroundArgs[0] = Boolean.TRUE;
			invokeMethod(mStopForeground, mStopForegroundArgs);
			return;
	    }

		// Fall back on the old API.  Note to cancel BEFORE changing the
	    // foreground state, since we could be killed at that point.
		mNotificationManager.cancel(id);
		mSetForegroundArgs[0] = Boolean.FALSE;
		invokeMethod(mSetForeground, mSetForegroundArgs);
	}
	
	/**
	 * Returns the service object itself, so bound clients call its public methods directly.
	 */
	public class DownloadServiceBinder extends Binder
    {
        public DownloadService getDownloadService() 
        {
            return DownloadService.this;
        }
    }
    
    /*
	 * 네트웍 관련 설정.
	 */
	private HttpClient getHttpClient() 
	{
		// Builds a client with an empty keystore, the TLS socket factory below, HTTP/1.1 with
		// UTF-8, and a thread-safe connection manager for ports 80 and 443. If any step throws, a
		// default client is returned instead.
		HttpClient client;
		
		try 
		{
		    KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		    // load(null, null) sets up the keystore empty so that the superclass constructor
		    // accepts it.
		    trustStore.load(null, null);

		    SSLSocketFactory sf = new SFSSLSocketFactory(trustStore);
		    sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		    HttpParams params = new BasicHttpParams();
		    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		    HttpProtocolParams.setContentCharset(params, "UTF-8");


		    SchemeRegistry registry = new SchemeRegistry();
		    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		    registry.register(new Scheme("https", sf, 443));

		    ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

		    client = new DefaultHttpClient(ccm, params);
		} 
		catch (Exception e) 
		{
		    client =  new DefaultHttpClient();
		}

		return client;
	}
	
	public class SFSSLSocketFactory extends SSLSocketFactory 
	{
	    /**
	     * The TLS context that every socket comes from. The superclass socket factory is bypassed
	     * by both overrides.
	     */
	    SSLContext sslContext = SSLContext.getInstance("TLS");

	    public SFSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException 
	    {
	        super(truststore);

	        // Uses the platform's default trust managers.
	        sslContext.init(null, null, null);
	    }
	 
	    @Override
	    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException 
	    {
	        // Layers TLS over an already-connected socket, which is how the connection manager
	        // opens https connections.
	        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	    }
	 
	    @Override
	    public Socket createSocket() throws IOException 
	    {
	        return sslContext.getSocketFactory().createSocket();
	    }
	 
	}

	/**
	 * Runs one media scan per instance. The constructor connects, onMediaScannerConnected starts
	 * the scan of the file, and onScanCompleted disconnects.
	 */
	public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient 
	{
	    private MediaScannerConnection scannerConnection = null;
	    private File file = null;
	 
	    public SingleMediaScanner(Context context, File f) 
	    {
	        file = f;
	        scannerConnection = new MediaScannerConnection(context, this);
	        scannerConnection.connect();
	    }
	 
	    public void onMediaScannerConnected() 
	    {
	        // A null MIME type lets the scanner work out the type from the file.
	        scannerConnection.scanFile(file.getAbsolutePath(), null);
	    }
	 
	    public void onScanCompleted(String path, Uri uri) 
	    {
	        scannerConnection.disconnect();
	    }
	}
}
