package com.free.cast.listen.one;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.app.integration.app.info.AppInfoEnum;
import com.app.integration.app.info.AppInfoObject;
import com.app.integration.app.info.IntroAlertDialog;
import com.app.integration.app.info.TerminateAlertDialog;
import com.free.cast.listen.one.adapter.IntroBannerListAdapter;
import com.free.cast.listen.one.net.log.NetClickLog;
import com.free.cast.listen.one.object.BannerObject;
import com.free.cast.listen.one.object.CastObject;
import com.free.cast.listen.one.object.DownloadCastArrayList;
import com.free.cast.listen.one.object.IntroBannerApiObject;
import com.free.cast.listen.one.object.util.DownloadCastArrayListUtil;
import com.free.cast.listen.one.object.util.EpisodeArrayListUtil;
import com.free.cast.listen.one.service.DownloadService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.mocoplex.adlib.AdlibActivity;
import com.mocoplex.adlib.AdlibConfig;
import com.elrotec.android.security.StringEncrypter;
import com.elrotec.android.ui.LoadingDialog;
import com.elrotec.android.util.AndroidUtil;
import com.elrotec.android.util.DialogUtils;
import com.elrotec.android.util.LogUtil;
import com.elrotec.android.util.StringUtils;
import com.calteto.android.freecast.R;
import com.urqa.clientinterface.URQAController;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 앱 인트로 화면
 */
public class IntroActivity extends AdlibActivity implements View.OnClickListener {

	/**
	 * true in "freecastlisten_preference" marks the one-time MP3 rename as done.
	 */
	public static final String PREFERENCE_KEY_VERSION_UPGRADE_MP3_FILE_RENAME = "PREFERENCE_KEY_VERSION_UPGRADE_MP3_FILE_RENAME";

	private static IntroActivity instance;

	private AQuery aQuery;
	private ImageView bgLayout;
	private ListView listView;

	public static IntroActivity getInstance() {
		return instance;
	}

	protected void initAds() {
		AdlibConfig.getInstance().bindPlatform("ADAM", "test.adlib.project.ads.SubAdlibAdViewAdam");
		AdlibConfig.getInstance().bindPlatform("TAD", "test.adlib.project.ads.SubAdlibAdViewTAD");

		setAdlibKey(getString(R.string.adlib_key));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.d("savedInstanceState = " + savedInstanceState);

		// Set here and cleared in onDestroy, so getInstance returns null outside that span.
		instance = this;

		try {
			URQAController.InitializeAndStartSession(getApplicationContext(), "YOUR_URQA_API_KEY", true);

			setContentView(R.layout.activity_intro);

			aQuery = new AQuery(this);

			bgLayout = (ImageView) findViewById(R.id.intro_bg_layout);
			listView = (ListView) findViewById(R.id.intro_listview);

			// 푸쉬키 생성하고 동시에 날린다.
			try {
				checkEpisodeInit();
				
				
				if (checkPlayServices()) {                                                              // 구글 플레이
					gcm = GoogleCloudMessaging.getInstance(IntroActivity.this);                         // 서비스를 이용한 푸시 처리
					regid = getRegistrationId(IntroActivity.this);
					LogUtil.i("regid = "+regid);
					// An empty id means there is no stored id or the app version changed. Either
					// case triggers a new registration.
					if (regid.isEmpty()) {
						registerInBackground();     
					}
				} else {
					LogUtil.i("No valid Google Play Services APK found.");
				}
				
			} catch (Exception ex) {
				LogUtil.e(ex);
			}

			bgLayout.setOnClickListener(this);

			initAds();
		} catch (Exception e) {
			LogUtil.e(e);
		}

		NetClickLog.netUVLog(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		LogUtil.d();
		instance = null;
	}

	@Override
	protected void onResume() {
		super.onResume();

		LogUtil.d();
		// The finish-key state is reset each time this screen returns, so an earlier back press
		// does not count toward exit.
		TerminateAlertDialog.initFinishKey();// 화면 돌아오면 키 상태 초기화
		LogUtil.d("AppInfoEnum.INSTANCE.getAppInfoObject() = " + AppInfoEnum.INSTANCE.getAppInfoObject());
		LogUtil.d("AppApplication.getIntroBannerApiObject() = " + AppApplication.getIntroBannerApiObject());

		// AppInfo 및 IntroBanner 설정을 재요청하도록 한다.
		if (AppInfoEnum.INSTANCE.getAppInfoObject() == null || AppApplication.getIntroBannerApiObject() == null) {
			netReqAppInfo();
		}
		checkPlayServices();
		LogUtil.taskStack(this);
	}



	@Override
	protected void onPause() {
		super.onPause();

		LogUtil.d();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		LogUtil.e("requestCode = " + requestCode + ", resultCode = " + resultCode + ", intent = " + intent);

		LogUtil.intent(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogUtil.d("keyCode = " + keyCode + ", event = " + event.toString());

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		try {
			// 재생중인 오디오가 있는지 체크하여, 종료창을 처리한다..
			if (AppApplication.getMediaPlayerService().getMediaPlayer() != null && (AppApplication.getMediaPlayerService().getMediaPlayer().isPlaying() == true)) {

				// The app goes to the home screen instead of finishing, so the activity and the
				// playback keep running.
				LogUtil.d("홈화면으로 이동.");
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
			} else {
				LogUtil.d("종료 팝업 출력.");
				// With nothing playing, back shows the exit dialog instead of closing at once.
				TerminateAlertDialog.showTerminateAlert(this);
			}
		} catch (Throwable e) {
			LogUtil.e(e);
		}
	}

	@Override
	public void onClick(View v) {
		LogUtil.d("v = " + v);
		try {
			// Until the banner data has loaded, a tap re-requests it instead of moving on.
			if (AppApplication.getIntroBannerApiObject() != null) {
				if (v.equals(bgLayout)) {
					onClickFreeListen();

					// 메인페이지 클릭 통계
					NetClickLog.netMainClickLog();

					new Thread(new Runnable() {
						@Override
						public void run() {

						}
					}).start();
				}
			} else {
				netReqAppInfo();
			}
		} catch (Throwable e) {
			LogUtil.e(e);
		}
	}

	/**
	 * 네트워크가 연결되어 있으면 메인 화면으로 이동하고, 아니면 새로고침 팝업을 출력한다.
	 */
	private void onClickFreeListen() {
		LogUtil.d();

		// Any state other than UNKNOWN counts as connected.
		if (AndroidUtil.getNetworkState(this) != NetworkInfo.State.UNKNOWN) {

			// 메인 화면 이동
			Intent i = new Intent(IntroActivity.this, MenuTabActivity.class);

			// 이미 열려 있는 화면이 있으면 앞으로 가져온다.
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			startActivity(i);
		} else { // 네트웍 상태가 안 좋은 경우.

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("네트워크가 연결되지 않았습니다.\n연결 상태를 확인해 주세요.");
			builder.setPositiveButton("새로고침", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					onClickFreeListen();
				}
			});
			builder.setNegativeButton("닫기", null);
			// Not cancelable, so only the buttons close the dialog. "새로고침" checks again by calling
			// this method.
			builder.setCancelable(false);
			builder.show();
		}
	}

	/**
	 * 앱 버전관련 처리를 위한 값을 서버에서 가져오도록 한다.
	 */
	private void netReqAppInfo() {
		// When offline, no requests are made and the main screen opens in offline mode.
		if (AndroidUtil.getNetworkState(IntroActivity.this) != NetworkInfo.State.UNKNOWN) { // 네트웍이 가능한 상태라면
			// 로딩 다이얼로그 처리
			LoadingDialog.show(IntroActivity.this, true);

			String format = null;

			LogUtil.d("app info url format = " + getString(R.string.api_intro_json));
			format = getString(R.string.api_app_info_json);
			// The arguments fill the resource format in this order: versionCode, package name,
			// market.
			String url = String.format(format, AndroidUtil.getPackageVersionCode(IntroActivity.this), getPackageName(), "GOOGLE");
			LogUtil.d("app info url = " + url);
			aQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(String url, JSONObject object, AjaxStatus status) {
					try {
						LogUtil.d("url = " + url + "\nobject = " + object);
						LogUtil.d(status);

						// 어플 버전 체크에 대한 처리 결과
						if (status.getCode() == 200) {
							Gson gson = new Gson();
							AppInfoObject obj = gson.fromJson(object.toString(), AppInfoObject.class);
							AppInfoEnum.INSTANCE.setAppInfoObject(obj);

							LogUtil.d("appInfo.toString = " + AppInfoEnum.INSTANCE.toString());
						}
					} catch (Exception e) {
						LogUtil.e(e);
						// The finally block still runs after this return. So the banner request
						// always follows, even on a parse failure or a non-200 answer.
						return;
					} finally {
						// 로딩 다이얼로그 처리
						LoadingDialog.hide();
						// 이어서 인트로 배너 요청을 보내도록 한다.
						netReqIntroBanner();
					}

				}
			});
		} else { // 네트웍 상태가 안 좋은 경우.
			// 오프라인 모드로 메인 화면으로 넘어간다.
			goMyCastActivity();
		}
	}

	/**
	 * 인트로 배너를 요청하여 목록에 표시한다.
	 */
	private void netReqIntroBanner() {
		// 로딩 다이얼로그 처리
		LoadingDialog.show(IntroActivity.this, true);

		String bannerUrl = String.format(getString(R.string.api_intro_banner_json), "GOOGLE");
		LogUtil.d("api introBannerUrl = " + bannerUrl);

		aQuery.ajax(bannerUrl, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				try {
					LogUtil.d("url = " + url + "\nobject = " + object);
					LogUtil.d(status);

					if (status.getCode() == 200) {
						Gson gson = new Gson();
						IntroBannerApiObject apiBannerObj = gson.fromJson(object.toString(), IntroBannerApiObject.class);

						LogUtil.d("apiBannerObj = " + apiBannerObj);

						// 세 번째 위치에 adlib 광고 배너를 넣는다.
						BannerObject bo=new BannerObject();
						// Setting only the banner id to "adlibr" is what marks this entry as the
						// ad slot. No other banner field is set.
						bo.setBannerId("adlibr");//bannerId 를 adlibr로 강제 조정..
						// The banner list must hold at least two items here, because the ad entry
						// goes in at index 2. A shorter or missing list throws, which lands in the
						// catch below: the error dialog is shown and the app moves to offline
						// mode.
						apiBannerObj.getIntroBanners().add(2,bo);

						AppApplication.setIntroBannerApiObject(apiBannerObj);
						IntroBannerListAdapter adapter = new IntroBannerListAdapter(IntroActivity.this, apiBannerObj.getIntroBanners());
						listView.setAdapter(adapter);

						// 로컬로 저장된 파일을 서버에서 내려준 key 형태로 변경한다.
						SharedPreferences prefs = getSharedPreferences("freecastlisten_preference", Context.MODE_PRIVATE);
						boolean isMp3Rename = prefs.getBoolean(PREFERENCE_KEY_VERSION_UPGRADE_MP3_FILE_RENAME, false);
						LogUtil.e("isMp3Rename = " + isMp3Rename + ", renameMp3Task = "+ renameMp3Task);
						// Once the rename has been done, the old-package check runs. Otherwise the
						// rename task starts, at most once per activity instance because of the
						// null check. The old-package check is not reached in the same pass.
						if (isMp3Rename) {
							// 이전 버전 어플 설치 여부를 확인한다.
							checkPrevPackageVersion();
						}else{
							if (renameMp3Task == null) {
								renameMp3Task = new RenameDownloadMp3Task();
								renameMp3Task.execute();
							}
						}
					} else {
						DialogUtils.showDialog(IntroActivity.this, "알림", getString(R.string.network_error), "확인");
					}
				} catch (Exception e) {
					DialogUtils.showDialog(IntroActivity.this, "알림", getString(R.string.network_error_system), "확인", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							goMyCastActivity();
						}
					});
				} finally {
					// 로딩 다이얼로그 처리
					LoadingDialog.hide();
				}
			}
		});
	}

	/**
	 * 오프라인 모드로 메인 화면으로 이동한다.
	 */
	private void goMyCastActivity() {
		LogUtil.e("오프라인 모드로 실행...");
		// 홈화면 이동
		Intent i = new Intent(IntroActivity.this, MenuTabActivity.class);

		// 이미 열려 있는 화면이 있으면 앞으로 가져온다.
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		// true tells MenuTabActivity to start in offline mode.
		i.putExtra("INTENT_EXTRA_KEY_OFF_LINE_MODE", true);
		startActivity(i);
	}

	public void netUserAgent(String url, String string, AjaxStatus status) {
		try {
			LogUtil.dLine();
			LogUtil.dLine();
			LogUtil.d("url = " + url + "\nstring = " + string);
			LogUtil.d(status);
		} catch (Throwable e) {
		}
	}

	/**
	 * 이전 버전 어플이 설치되어 있으면 삭제를 권하고, 이후 인트로 팝업을 출력한다.
	 */
	private void checkPrevPackageVersion() {

		LogUtil.d("getPackageName() = " + getPackageName());
		List<PackageInfo> appInfoList = getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		for (int j = 0, jend = appInfoList.size(); j < jend; j++) {
			final PackageInfo pi = appInfoList.get(j);
			// The first match shows the dialog and returns. The intro popup then comes only from
			// the dismiss listener, so it appears exactly once on either path.
			if (pi.packageName.equalsIgnoreCase("com.free.cast.listen.one")) {

				LogUtil.d("packageInfo = " + pi.packageName + ", version code = " + pi.versionCode);
				// 이전 버전 어플에 대한 삭제 권장
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("확인");
				builder.setMessage("이전 버전의 어플이 설치되어 있습니다.\n메모리 최적화를 위해 이전 버전의 어플을 삭제 후 이용하세요.\n어플 삭제 페이지로 이동합니다.");
				builder.setPositiveButton("지금삭제", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							startActivity(new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", pi.packageName, null)));

						} catch (Exception e) {
							LogUtil.e(e);
						}
					}
				});
				builder.setNegativeButton("나중에", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				AlertDialog alertDialog = builder.create();

				// Dismiss fires for both buttons and for a back-key cancel. So the intro popup
				// follows whatever the user picks.
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						try {
							LogUtil.i("dialog = " + dialog);
							IntroAlertDialog.showIntroAlert(IntroActivity.this);
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}
				});

				// This blocks outside touches only. The back key can still cancel the dialog,
				// since it stays cancelable.
				alertDialog.setCanceledOnTouchOutside(false);// 다이얼로그 바깥 클릭시 다이얼로그 사라지지 않게 설정

				alertDialog.show();

				return;
			}
		}

		// 이전 버전 어플이 설치되어 있지 않은 모든 경우 팝업을 출력한다.
		IntroAlertDialog.showIntroAlert(IntroActivity.this);

	}

	private GoogleCloudMessaging gcm;
	private String regid; // GCM 등록 아이디
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private RenameDownloadMp3Task renameMp3Task;
	
	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				// onResume also calls this, so a recoverable error shows its dialog on every
				// resume until it is resolved.
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				LogUtil.i("This device is not supported.");
				// A device that cannot be recovered closes this screen.
				finish();
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 * 
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGcmPreferences(context);
		int appVersion = AndroidUtil.getPackageVersionCode(context);
		LogUtil.i("Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}
	
	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p>
	 * If result is empty, the app needs to register.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			LogUtil.i("Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = AndroidUtil.getPackageVersionCode(context);
		if (registeredVersion != currentVersion) {
			LogUtil.i("App version changed.");
			return "";
		}
		return registrationId;
	}
	
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGcmPreferences(Context context) {
		// The preference file is named after this class. Renaming the class loses the stored
		// registration id and forces a new registration.
		return getSharedPreferences(IntroActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}
	
	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p> Stores the registration ID and app versionCode in the application's shared preferences.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(IntroActivity.this);
					}
					// register blocks on the network, which is why it runs in doInBackground. On
					// IOException nothing is stored, so the next launch tries again.
					regid = gcm.register("YOUR_GCM_SENDER_ID");

					msg = "Device registered, registration ID=" + regid;

					// 서버에 아이디를 등록한다.
					sendRegistrationIdToBackend(regid);

					// Persist the regID - no need to register again.
					storeRegistrationId(IntroActivity.this, regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
					// If there is an error, don't just keep trying to register.
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				LogUtil.d("****************************gcm msg = " + msg+"\n");
			}
		}.execute(null, null, null);
	}
	
	/**
	 * Sends the registration ID to the server over HTTP.
	 */
	private void sendRegistrationIdToBackend(String regid) {


		try {
			String cryptoKey = getString(R.string.security_key);
			String cryptoIv =  getString(R.string.security_iv);
			StringEncrypter crypter = new StringEncrypter(cryptoKey, cryptoIv);
			String api = "http://api.example/gcm/gcm_auto.asp";
			Map<String, String> params = new HashMap<String, String>();
			params.put("device_id", AndroidUtil.getDeviceId(this));
			params.put("reg_id", regid);
			params.put("market", "GOOGLE");
			// The phone number is sent only in encrypted form, using the key and IV from string
			// resources.
			params.put("encphone", crypter.encrypt(AndroidUtil.getPhoneNum(this)));
			params.put("app_path", "RADIOPOT");

			AQuery aQuery = new AQuery(this);
			aQuery.ajax(api, params, String.class, new AjaxCallback<String>() {
				@Override
				public void callback(String url, String object, AjaxStatus status) {
					try {
						LogUtil.d("url = " + url + "\nobject = " + object);
						LogUtil.d(status);
					} catch (Throwable e) {
						LogUtil.e(e);
					}
				}
			});
		} catch (Throwable e) {
			LogUtil.e(e);
		}
	}
	
	/**
	 * Sends the registration ID to the server over HTTP.
	 */
	private void sendReleaseIdToBackend(String regid) {


		try {
			String cryptoKey = getString(R.string.security_key);
			String cryptoIv =  getString(R.string.security_iv);
			StringEncrypter crypter = new StringEncrypter(cryptoKey, cryptoIv);
			String api = "http://api.example/gcm/gcm_auto.asp";
			Map<String, String> params = new HashMap<String, String>();
			params.put("device_id", AndroidUtil.getDeviceId(this));
			params.put("reg_id", regid);
			params.put("market", "GOOGLE");
			params.put("encphone", crypter.encrypt(AndroidUtil.getPhoneNum(this)));
			params.put("app_path", "RADIOPOT");

			AQuery aQuery = new AQuery(this);
			aQuery.ajax(api, params, String.class, new AjaxCallback<String>() {
				@Override
				public void callback(String url, String object, AjaxStatus status) {
					try {
						LogUtil.d("url = " + url + "\nobject = " + object);
						LogUtil.d(status);
					} catch (Throwable e) {
						LogUtil.e(e);
					}
				}
			});
		} catch (Throwable e) {
			LogUtil.e(e);
		}
	}

	private void checkEpisodeInit(){

		// 앱이 처음 실행되었을 때 cast_pid mapping 테이블을 작업한다.
		String initYN = StringUtils.getAppPreferences(this,StringUtils.SP_KEY_CAST_PID_INIT);// 초기화 완료 시 "Y"
		LogUtil.d("initYN = "+initYN);
		// Only a stored "Y", in any letter case, skips the request. An empty or any other value
		// requests again.
		if(TextUtils.isEmpty(initYN)==false && initYN.equalsIgnoreCase("Y")==true){

		}else{
			netReqEpisode();
		}
	}
	private void netReqEpisode(){
		try {
			// When offline, nothing is requested and the flag stays unset, so the next launch
			// retries.
			if (AndroidUtil.getNetworkState(IntroActivity.this) != NetworkInfo.State.UNKNOWN) {

				String format = getString(R.string.api_episode_all_del_json);
				String url = String.format(format, AndroidUtil.getDeviceId(IntroActivity.this));
				LogUtil.d("url = " + url);
				aQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object, AjaxStatus status) {
						try {
							LogUtil.d("url = " + url + "\nobject = " + object);

							// Only a successful answer marks the init as done and clears the stored
							// episodes. After a failure the flag stays unset, so the next launch retries.
							if (status.getCode() != 200) {
								return;
							}
							StringUtils.setAppPreferences(IntroActivity.this, StringUtils.SP_KEY_CAST_PID_INIT, "Y"); //"Y"로 저장해둔다.
							EpisodeArrayListUtil.episodeAllDel(IntroActivity.this);//저장되어 있는 것 다 날린다.
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}
				});
			}
		}catch(Exception e){
			LogUtil.e(e);
		}
		
	}

	/**
	 * The task shows a non-cancelable progress dialog for its whole run and dismisses it in
	 * onPostExecute.
	 */
	class RenameDownloadMp3Task extends AsyncTask<String, Integer, Boolean> {
		ProgressDialog pdialog;
		@Override 
		protected void onPreExecute() {
			// 파일 정리 진행 다이얼로그 표시
			LogUtil.d("리네임 태스크 준비..");
			pdialog = new ProgressDialog(IntroActivity.this);
			pdialog.setCancelable(false);
			pdialog.setMessage("파일 정리 중입니다.\n잠시만 기다려주세요.");
			pdialog.show();
		}

		@Override
		@SuppressLint("DefaultLocale")
		protected Boolean doInBackground(String... params) {
			try {

				LogUtil.e("리네임 태스크 백그라운드 시작..");
				// This listing pass only logs the files currently present and changes nothing.
				File downDir = new File(Environment.getExternalStorageDirectory(), "RadioPod/download/"+"라디오팟 다운로드");
				File[] dirs = downDir.listFiles();

				LogUtil.e("현재 다운로드 받아져 있는 리스트의 경로.");
				if (dirs != null) {
					for (File d : dirs) {
						if(d.isDirectory()){
							File[] fs = d.listFiles();
							if (fs != null) {
								for(File f : fs){
									LogUtil.e(f.getAbsolutePath());
								}
							}
						}
					}
				}

				DownloadCastArrayList arrayList = AppApplication.getDownloadService().getDownloadCastArrayList();
				LogUtil.d("arrayList.size() = " + arrayList.size());
				// This walks the list from last to first. The list itself is not changed in the
				// loop; it is saved as a whole afterwards.
				for(int i= arrayList.size()-1;i>=0;i--){

					CastObject saveCast = arrayList.get(i);
					LogUtil.d("saveCast = "+saveCast.toString());

					// 이전 버전의 파일 경로
					String titleFolderName = StringUtils.getClearSpecialCharacter(saveCast.getProgramTitle());
					String castFileName = StringUtils.getClearDoubleSpace(StringUtils.getClearSpecialCharacter(saveCast.getTitle()));
					// The old layout is <download>/<cleaned program title>/<airDate>_<cleaned
					// title>_<castId>.mp3. Only casts whose file still sits at that path are
					// moved.
					File castFile= new File(Environment.getExternalStorageDirectory(),"RadioPod/download"+File.separator+titleFolderName+File.separator+saveCast.getAirDate()+"_"+castFileName+"_"+saveCast.getCastId()+".mp3");
					LogUtil.i("이전 버전 castFile = "+castFile.getAbsolutePath());
					LogUtil.i("이전 버전 castFile.exists() = "+castFile.exists());
					LogUtil.i("이전 버전 castFile.getName() = "+castFile.getName());

					if(castFile.exists()==true){

						String urlFormat=saveCast.getMp3Url();
						String urlPattern=".";
						String[] castFormats = urlFormat.split("[" + urlPattern + "]");
						String fileFormat = castFormats[castFormats.length - 1].toLowerCase();
						if (fileFormat.contains("?")) { // 간혹 파라미터가 붙는 경우 ? 다음의 문자열을 제거.
							LogUtil.d("파일포멧에 파라미터가 붙어 있다.");
							fileFormat = fileFormat.split("\\?")[0];
						}
						File renameFile = DownloadService.getCastFile(saveCast);
						LogUtil.d("renameFile = " + renameFile.getAbsolutePath());
						// renameTo returns false on failure. The result is only logged, and the
						// cast stays in the list either way.
						boolean result = castFile.renameTo(renameFile);
						LogUtil.d("result = "+result+", castFile.exists() = "+castFile.exists()+", renameFile = "+renameFile.exists());


						// 비어 있는 이전 프로그램 폴더는 삭제한다.
						File programFolder = new File(Environment.getExternalStorageDirectory(),"RadioPod/download"+File.separator+titleFolderName);
						// list() returns null for a path that is not a readable directory. The
						// folder is deleted only when it exists and is empty.
						if(programFolder.list()!=null && programFolder.list().length==0 ){
							programFolder.delete();
						}
					}

				}

				// The list is saved and the done flag written only after the loop. If anything
				// throws first, the flag stays false, and the task runs again on the next banner
				// load.
				DownloadCastArrayListUtil.save(IntroActivity.this, arrayList);

				SharedPreferences prefs = getSharedPreferences("freecastlisten_preference", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(PREFERENCE_KEY_VERSION_UPGRADE_MP3_FILE_RENAME, true);
				editor.commit();

			} catch (Throwable e) {
				LogUtil.e(e);
			}

			// This always returns null, and onPostExecute ignores the value.
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			pdialog.dismiss();
		}
	}
	
	
}
