/*
 * Handles intents passed on by GcmBroadcastReceiver and turns received push messages into
 * notifications; send-error and deleted-message events are only logged. A message whose gcm_type
 * is NEW_EPISODE becomes an episode notification that opens a deep link and keeps a running count
 * in shared preferences. Any other message is reported to the push server as received and shown as
 * a notification that opens GCMMsgActivity with the payload as extras. The EXTRA_* keys double as
 * payload field names and as the extra names GCMMsgActivity reads back.
 */
package com.calteto.android.freecast;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elrotec.android.util.DateUtil;
import com.elrotec.android.util.ImageUtils;
import com.elrotec.android.util.LogUtil;
import com.elrotec.android.util.StringUtils;

import java.net.URLDecoder;

public class GcmIntentService extends IntentService {

	//TODO 1. 아래의 구글 콘솔 프로젝트 아이디를 등록해주세요.
	public static final String GOOGLE_APIS_CONSOLE_PROJECT_ID = "YOUR_GOOGLE_PROJECT_ID";

	//TODO 2. 아래의 클래스명을 등록해주세요.
	public GcmIntentService() {
		// IntentService uses this name for its worker thread; onHandleIntent runs there, one
		// intent at a time.
		super(GcmIntentService.class.getName());
	}

	/**
	 * Keys read from the incoming push payload, and reused as the extra names on the intent for
	 * GCMMsgActivity.
	 */
	public static final String EXTRA_PUSH_ID = "pushId";
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_LINK_TYPE = "linkType";
	public static final String EXTRA_LINK_URL = "linkUrl";
	public static final String EXTRA_IMAGE_URL = "imgUrl";
	public static final String EXTRA_BIG_IMG_URL = "bigImgUrl";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_GCM_TYPE = "gcm_type";
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				LogUtil.i("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				LogUtil.i("Deleted messages on server: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				try{
					String push_id = intent.getStringExtra(EXTRA_PUSH_ID);
					// The message is URL-decoded as UTF-8, so "+" becomes a space. A missing
					// message throws here, and the Throwable catch below skips the notification.
					String messageStr = URLDecoder.decode(intent.getStringExtra(EXTRA_MESSAGE), "utf-8");
					String linkType = intent.getStringExtra(EXTRA_LINK_TYPE);
					String linkUrl = intent.getStringExtra(EXTRA_LINK_URL);
					String image_url = intent.getStringExtra(EXTRA_IMAGE_URL);
					String big_image_url = intent.getStringExtra(EXTRA_BIG_IMG_URL);
					String title = intent.getStringExtra(EXTRA_TITLE);
					String gcmType= intent.getStringExtra(EXTRA_GCM_TYPE);
					
					// The title is optional, so it is decoded only when present.
					if(!TextUtils.isEmpty(title)){
						title = URLDecoder.decode(title, "utf-8");
					}
					LogUtil.d("push_id = " + push_id);
					LogUtil.d("message = " + messageStr);
					LogUtil.d("linkType = " + linkType);
					LogUtil.d("linkUrl = " + linkUrl);
					LogUtil.d("imageUrl = " + image_url);
					LogUtil.d("bigImageUrl = " + big_image_url);
					LogUtil.d("title = " + title);
					LogUtil.d("gcmType = " + gcmType);
					
					if(gcmType != null && gcmType.equalsIgnoreCase("NEW_EPISODE") ){
						String epi_prev_noti_cnt = StringUtils.getAppPreferences(this, StringUtils.SP_KEY_EPISODE_NOTIFICATION_CNT);
						int iCount = 0;
						// Continues the count kept from earlier episode pushes. An empty stored
						// value gives 1, and a stored "3" gives 4. A non-numeric value throws
						// before the increment, leaving 0.
						try{if(!TextUtils.isEmpty(epi_prev_noti_cnt)) iCount = Integer.valueOf(epi_prev_noti_cnt);iCount += 1;}catch(Exception e){}
						sendNotificationEpisode(push_id, messageStr, linkUrl, title, iCount);
					}else{
						// Only non-episode pushes are reported as received; this request is
						// asynchronous and its callback only logs.
						String url = "http://push.example/gcm/push_receive.asp?push_id="+push_id;
						AQuery aq = new AQuery(this);
						aq.ajax(url, String.class, new AjaxCallback<String>(){
							@Override
							public void callback(String url, String object,	AjaxStatus status) {
								try {
									LogUtil.d("url = " + url + "\nobject = " + object );
									LogUtil.d(status);
								} catch (Throwable e) {
									LogUtil.e(e);
								}
							}
						});
						sendNotification(push_id, messageStr, linkType, linkUrl, image_url, big_image_url, title);
						LogUtil.i("GcmIntentService.java | onHandleIntent, Received: " + extras.toString());
						
					}
				}catch(Throwable e){
					LogUtil.e(e);
				}
			}
		}
		// Runs on every path, outside the try, so the wake lock taken when the receiver started
		// this service is released even for ignored or failed messages.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Builds a custom-layout notification that opens GCMMsgActivity with all payload fields. The
	 * image views are filled from bitmaps that ImageUtils.getRemoteResource returns for each URL.
	 */
	@SuppressLint("NewApi")
	private void sendNotification(String push_id, String message,
			String linkType, String linkUrl, String imageUrl, String bigImageUrl, String title) {

		NotificationManager noti_mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		final RemoteViews view = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_gcm);
		if(!TextUtils.isEmpty(imageUrl)){
			view.setImageViewBitmap(R.id.notification_icon, ImageUtils.getRemoteResource(imageUrl));
		}
		
		if(TextUtils.isEmpty(title)){
			view.setViewVisibility(R.id.notification_title, View.GONE);
		}else{
			view.setTextViewText(R.id.notification_title, title);
			view.setViewVisibility(R.id.notification_title, View.VISIBLE);
		}
		
		// Only a null bigImageUrl hides the large-picture area; any other value is loaded into it.
		if(bigImageUrl == null){
			view.setViewVisibility(R.id.notification_bigpicture_layout, View.GONE);
		}else{
			view.setImageViewBitmap(R.id.notification_bigpicture_imageview, ImageUtils.getRemoteResource(bigImageUrl));
			view.setViewVisibility(R.id.notification_bigpicture_layout, View.VISIBLE);
		}
		
		view.setTextViewText(R.id.notification_message, message);
		Intent i = new Intent(this, GCMMsgActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra(EXTRA_PUSH_ID,push_id);
		// The already-decoded message is passed on, so GCMMsgActivity gets plain text.
		i.putExtra(EXTRA_MESSAGE,message);
		i.putExtra(EXTRA_LINK_TYPE,linkType);
		i.putExtra(EXTRA_LINK_URL,linkUrl);
		i.putExtra(EXTRA_IMAGE_URL,imageUrl);
		i.putExtra(EXTRA_BIG_IMG_URL,bigImageUrl);
		i.putExtra(EXTRA_TITLE,title);

		// The request code comes from the current time, so each notification gets its own
		// PendingIntent and keeps its own extras instead of sharing one with an earlier
		// notification.
		PendingIntent pi = PendingIntent.getActivity(this,(int)System.currentTimeMillis(), i,0);
		NotificationCompat.Builder mCompatBuilder = new NotificationCompat.Builder(this);
		mCompatBuilder.setSmallIcon(R.drawable.gcm_icon);
		mCompatBuilder.setContentTitle(title);
		mCompatBuilder.setContentText(message);
		mCompatBuilder.setAutoCancel(true);
		mCompatBuilder.setPriority(128);
		
		int ver = Build.VERSION.SDK_INT;
		// The ticker and custom content are set on the builder only from Jelly Bean on;
		// contentView is assigned directly after build() for every version.
		if(ver >= Build.VERSION_CODES.JELLY_BEAN){
			mCompatBuilder.setTicker(title);
			mCompatBuilder.setContent(view);
		}
		
		Notification noti = mCompatBuilder.build();
		noti.contentIntent = pi;
		noti.contentView = view;
		noti.flags |= Notification.FLAG_AUTO_CANCEL;
		
		// The expanded view reuses the same RemoteViews, and only when there is a big picture to
		// show.
		if(ver >= Build.VERSION_CODES.JELLY_BEAN && bigImageUrl != null)
			noti.bigContentView = view;
		
		// push_id is the notification id, so a repeated id replaces the earlier notification; a
		// non-numeric id throws, and the exception is caught in onHandleIntent.
		noti_mgr.notify(Integer.parseInt(push_id),noti);
	}

	
	/**
	 * pid becomes the notification id, pName the message text and rid the pid query value of the
	 * deep link. iCount is the number of episode pushes so far, including this one.
	 */
	private void sendNotificationEpisode(String pid, String pName, String rid, String epiTitle, int iCount) {
		NotificationManager noti_mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		final RemoteViews view = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_episode);
		
		if(TextUtils.isEmpty(epiTitle)){
			view.setViewVisibility(R.id.notification_title, View.GONE);
		}else{
			view.setViewVisibility(R.id.notification_title, View.VISIBLE);
		}
		view.setTextViewText(R.id.notification_time, DateUtil.getATime());
		
		// With more than one pending episode push, the app name replaces the episode title and the
		// count is shown, e.g. iCount 3 shows "3".
		if(iCount > 1){
			view.setTextViewText(R.id.notification_title, getString(R.string.app_name));
			view.setViewVisibility(R.id.notification_cnt, View.VISIBLE);
			view.setTextViewText(R.id.notification_cnt, iCount+"");
		}else{
			view.setTextViewText(R.id.notification_title, epiTitle);
			view.setViewVisibility(R.id.notification_cnt, View.GONE);
		}
		
		view.setTextViewText(R.id.notification_message, pName);
		
		Uri uri = Uri.parse(getString(R.string.app_scheme) + "://"+ getString(R.string.episode_host) + "?pid="+rid);	//pid값 전달
		LogUtil.d("uri = "+ uri.toString());
		Intent i = new Intent(Intent.ACTION_VIEW,uri);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		PendingIntent pi = PendingIntent.getActivity(this,(int)System.currentTimeMillis(), i,0);
		NotificationCompat.Builder mCompatBuilder = new NotificationCompat.Builder(this);
		mCompatBuilder.setSmallIcon(R.drawable.ic_launcher);
		mCompatBuilder.setContentTitle(epiTitle);
		mCompatBuilder.setContentText(pName);
		mCompatBuilder.setAutoCancel(true);
		mCompatBuilder.setPriority(128);

		
		int ver = Build.VERSION.SDK_INT;
		if(ver >= Build.VERSION_CODES.JELLY_BEAN){
			mCompatBuilder.setTicker(epiTitle);
			mCompatBuilder.setContent(view);
		}
		
		Notification noti = mCompatBuilder.build();
		noti.contentIntent = pi;
		noti.contentView = view;
		noti.flags |= Notification.FLAG_AUTO_CANCEL;
		// Unlike the other notification, episode notices also use the default vibration and sound.
		noti.defaults |= Notification.DEFAULT_VIBRATE  | Notification.DEFAULT_SOUND;
		// After notifying, the count is stored so the next NEW_EPISODE push continues from it.
		noti_mgr.notify(Integer.parseInt(pid),noti);
		
		//현재까지 보여줬던 Noti count 저장.SharedPrefereces -> preCount+ 1 실제 들어온 Push count 때문에
		StringUtils.setAppPreferences(this, StringUtils.SP_KEY_EPISODE_NOTIFICATION_CNT, iCount+"");
		
	}
}
