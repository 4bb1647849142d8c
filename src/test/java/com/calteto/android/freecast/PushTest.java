/*
 * Host tests of push handling: IntroActivity's GCM registration, and pushes fed in as RECEIVE
 * broadcasts that GcmBroadcastReceiver passes to GcmIntentService. Each push test checks the
 * notification that was posted, the receipts the host recorded under the push id, and what tapping
 * the notification opens. The helpers read the host's state JSON, deliver a push and run the
 * service, and turn a notification into readable views and its tap intent.
 */
package com.calteto.android.freecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.free.cast.listen.one.CastActivity;
import com.free.cast.listen.one.HostTest;
import com.free.cast.listen.one.IntroActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PushTest extends HostTest {

	// ---------------------------------------------------------------- host-side helpers

	static JSONArray state(String key) {
		// Fetches the whole state on every call; any failure becomes an AssertionError, so
		// callers, await conditions included, handle no checked exceptions.
		try {
			return new JSONObject(get("http://app.example/stub/state")).getJSONArray(key);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The entries of a state list whose field has the value. */
	static int count(String key, String field, String value) {
		// Counts instead of finding, so tests can assert exact totals: one receipt after delivery
		// and two after the tap.
		JSONArray list = state(key);
		int n = 0;
		for (int i = 0; i < list.length(); i++) {
			n += value.equals(list.optJSONObject(i).optString(field)) ? 1 : 0;
		}
		return n;
	}

	/**
	 * The first match in list order, or null, which await conditions read as not recorded yet.
	 */
	static JSONObject find(String key, String field, String value) {
		JSONArray list = state(key);
		for (int i = 0; i < list.length(); i++) {
			if (value.equals(list.optJSONObject(i).optString(field))) {
				return list.optJSONObject(i);
			}
		}
		return null;
	}

	/** Delivers a message as the platform does (a RECEIVE broadcast), then runs the started service. */
	static void deliver(String pushId, String... extras) {
		Application app = RuntimeEnvironment.getApplication();
		// The RECEIVE action with the app's package as its category is how the message is
		// addressed to this app.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.addCategory(app.getPackageName());
		push.putExtra("pushId", pushId);
		// extras are key, value pairs, so an odd count throws; every value is put as a string
		// extra.
		for (int i = 0; i < extras.length; i += 2) {
			push.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(push);
		await("broadcast", () -> true);
		// GcmBroadcastReceiver started the service; the host runs its work on this thread
		Intent started;
		// Pops started services until GcmIntentService's own, skipping the others; running out
		// leaves null and fails the assertion.
		do {
			started = shadowOf(app).getNextStartedService();
		} while (started != null && (started.getComponent() == null
				|| !GcmIntentService.class.getName().equals(started.getComponent().getClassName())));
		assertNotNull("GcmIntentService started", started);
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
	}

	static Notification notification(String pushId) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Looks the notification up by the push id as an int, the id the service posts it under,
		// so ids must be numeric.
		return shadowOf(nm).getNotification(Integer.parseInt(pushId));
	}

	/** The notification's custom view as the status bar draws it. */
	static View shown(android.widget.RemoteViews views) {
		Application app = RuntimeEnvironment.getApplication();
		// Applying into a FrameLayout parent inflates the RemoteViews, so their text, images and
		// visibility can be read.
		return views.apply(app, new FrameLayout(app));
	}

	static Intent tap(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	/**
	 * A clock-dependent start makes repeated ids between runs unlikely; e.g. nanoTime % 800000 =
	 * 12345 gives 223450, and pushId() then returns "223451", "223452" and so on.
	 */
	static int lastPushId = 100000 + (int) (System.nanoTime() % 800000) * 10;

	static String pushId() {
		return String.valueOf(++lastPushId);
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void introRegistersWithGcmInTheBackgroundAndKeepsTheStoredId() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Holds the registration id and the app version it was made under; the test edits the
		// version to force re-registration.
		SharedPreferences stored = app.getSharedPreferences("IntroActivity", Context.MODE_PRIVATE);
		Robolectric.buildActivity(IntroActivity.class).setup();
		// Registration completes asynchronously: first the id is stored, then the host records it.
		await("registration stored", () -> stored.getString("registration_id", null) != null);
		String regId = stored.getString("registration_id", null);
		await("registration sent", () -> find("gcm_registrations", "reg_id", regId) != null);
		JSONObject sent = find("gcm_registrations", "reg_id", regId);
		assertEquals(DEVICE_ID, sent.getString("device_id"));
		assertEquals("GOOGLE", sent.getString("market"));
		assertEquals("RADIOPOT", sent.getString("app_path"));
		// Same transformation, UTF-8 key and IV strings and no-wrap Base64 as StringEncrypter, so
		// the sent number is compared as plain text; doFinal resets the cipher, so it is reused
		// below.
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(app.getString(R.string.security_key).getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec(app.getString(R.string.security_iv).getBytes(StandardCharsets.UTF_8)));
		assertEquals("01012345678", new String(aes.doFinal(Base64.decode(sent.getString("encphone"), Base64.NO_WRAP)), StandardCharsets.UTF_8));

		// the same version: the stored id is used as is (a registration would be back well within 2 s)
		Robolectric.buildActivity(IntroActivity.class).setup();
		// The absence of a second registration can only be shown after time has passed, hence the
		// fixed two-second wait.
		long end = System.currentTimeMillis() + 2000;
		await("a while", () -> System.currentTimeMillis() > end);
		assertEquals(1, count("gcm_registrations", "reg_id", regId));

		// an id stored by another version: registered again
		stored.edit().putInt("appVersion", 0).commit();
		// A stored appVersion of 0 differs from the installed versionCode, so the same id is
		// registered again and the current versionCode is stored.
		Robolectric.buildActivity(IntroActivity.class).setup();
		await("registered again", () -> count("gcm_registrations", "reg_id", regId) == 2);
		assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode, stored.getInt("appVersion", 0));

		// a line number of fewer than ten digits is sent whole, led by a 0
		HostTelephony.phoneNumber = "5551234";
		// Reset again because the changed number is only sent with a new registration.
		stored.edit().putInt("appVersion", 0).commit();
		Robolectric.buildActivity(IntroActivity.class).setup();
		await("registered with the short number", () -> count("gcm_registrations", "reg_id", regId) == 3);
		// Registrations are appended, so the newest is the last entry.
		JSONArray all = state("gcm_registrations");
		assertEquals("05551234", new String(aes.doFinal(Base64.decode(all.getJSONObject(all.length() - 1).getString("encphone"), Base64.NO_WRAP)), StandardCharsets.UTF_8));
	}

	@Test
	public void generalPushSendsTheReceiptShowsTheNotificationAndItsTapOpensTheLink() {
		awaitServices();
		String id = pushId();
		// Title and message are URL-encoded with + for spaces and must appear decoded; linkType M
		// with a market URL is what the tap opens.
		deliver(id, "message", "%EC%83%88+%EC%86%8C%EC%8B%9D", "title", "%EA%B3%B5%EC%A7%80", "linkType", "M",
				"linkUrl", "market://details?id=com.example.promo",
				"imgUrl", "http://app.example/img/program/1001.png", "bigImgUrl", "http://app.example/img/program/1002.png");
		// Delivery alone sends one receipt, of kind receive; the tap adds the second.
		await("receipt", () -> count("push_receipts", "push_id", id) == 1);
		assertEquals("receive", find("push_receipts", "push_id", id).optString("kind"));

		Notification n = notification(id);
		assertEquals(R.drawable.gcm_icon, n.icon);
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		View content = shown(n.contentView);
		assertEquals("공지", text(content, R.id.notification_title));
		assertEquals("새 소식", text(content, R.id.notification_message));
		// The small image is the downloaded imgUrl, recognised by its 120-pixel width.
		assertEquals(120, ((BitmapDrawable) ((ImageView) content.findViewById(R.id.notification_icon)).getDrawable()).getBitmap().getWidth());
		assertEquals(View.VISIBLE, content.findViewById(R.id.notification_bigpicture_layout).getVisibility());
		assertNotNull(((ImageView) content.findViewById(R.id.notification_bigpicture_imageview)).getDrawable());
		assertNotNull(n.bigContentView);

		// the tap: GCMMsgActivity sends the open receipt and opens the link (the app is not installed)
		Intent tapped = tap(n);
		assertEquals(GCMMsgActivity.class.getName(), tapped.getComponent().getClassName());
		// By the end of setup the activity has started the link and is finishing.
		GCMMsgActivity opened = Robolectric.buildActivity(GCMMsgActivity.class, tapped).setup().get();
		Intent link = shadowOf(opened).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(Uri.parse("market://details?id=com.example.promo"), link.getData());
		assertTrue(opened.isFinishing());
		await("open receipt", () -> count("push_receipts", "push_id", id) == 2);

		// with the linked app installed, the tap launches it
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Registering a MAIN/LAUNCHER activity for the package makes the linked app launchable,
		// and the same tap intent now starts it instead of the market page.
		PackageInfo promo = new PackageInfo();
		promo.packageName = "com.example.promo";
		packages.installPackage(promo);
		ComponentName main = new ComponentName("com.example.promo", "com.example.promo.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addActivityIfNotPresent(main);
		packages.addIntentFilterForActivity(main, launcher);
		GCMMsgActivity again = Robolectric.buildActivity(GCMMsgActivity.class, tapped).setup().get();
		assertEquals(main, shadowOf(again).getNextStartedActivity().getComponent());
	}

	@Test
	public void newEpisodePushesCountUpAndTheTapOpensTheProgramPage() {
		awaitServices();
		Application app = RuntimeEnvironment.getApplication();
		String first = pushId();
		// An episode push links to program 1001 by its id; the first one shows its own title and
		// no count.
		deliver(first, "gcm_type", "NEW_EPISODE", "message", "%EC%83%88+%ED%9A%8C%EC%B0%A8", "title", "%EC%98%A4%EB%8A%98%EC%9D%98+%EB%89%B4%EC%8A%A4%EC%87%BC", "linkUrl", "1001");
		View one = shown(notification(first).contentView);
		assertEquals("오늘의 뉴스쇼", text(one, R.id.notification_title));
		assertEquals(View.GONE, one.findViewById(R.id.notification_cnt).getVisibility());
		assertEquals("새 회차", text(one, R.id.notification_message));

		String second = pushId();
		// A second episode push makes the newer notification show a fixed app title and the
		// running count.
		deliver(second, "gcm_type", "NEW_EPISODE", "message", "%EB%8B%A4%EC%9D%8C+%ED%9A%8C%EC%B0%A8", "title", "%EC%98%A4%EB%8A%98%EC%9D%98+%EB%89%B4%EC%8A%A4%EC%87%BC", "linkUrl", "1001");
		Notification n = notification(second);
		View two = shown(n.contentView);
		assertEquals("FreeCast", text(two, R.id.notification_title));
		assertEquals("2", text(two, R.id.notification_cnt));
		assertEquals(View.VISIBLE, two.findViewById(R.id.notification_cnt).getVisibility());

		// the tap: the episode link resolves to the program page, which clears the count and loads pid 1001
		Intent tapped = tap(n);
		assertEquals(Uri.parse("freecast://episode?pid=1001"), tapped.getData());
		assertEquals(CastActivity.class.getName(), app.getPackageManager().resolveActivity(tapped, 0).activityInfo.name);
		CastActivity page = Robolectric.buildActivity(CastActivity.class, tapped).setup().get();
		assertEquals("0", app.getSharedPreferences("freeCastListen", Context.MODE_PRIVATE).getString("SharedPreferences_key_Episode_Notification_cnt", null));
		TextView title = page.findViewById(R.id.program_cast_title_textview);
		TextView casts = page.findViewById(R.id.cast_activity_cast_tab_count_textview);
		await("program loaded", () -> "오늘의 뉴스쇼".equals(title.getText().toString()) && "캐스트(45)".equals(casts.getText().toString()));
		assertEquals("1001", page.getProgramObject().getProgramId());
		// Episode pushes record no receipts.
		assertEquals(0, count("push_receipts", "push_id", first) + count("push_receipts", "push_id", second));
	}
}
