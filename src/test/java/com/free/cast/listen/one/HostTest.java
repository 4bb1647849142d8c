/*
 * Base of the app's Robolectric tests: before each test setUpHost starts the local backend process
 * once per JVM, mounts external storage with free space and gives every MediaPlayer source a fixed
 * duration, while the shadows listed in @Config change telephony, service binding and how child
 * activities find and finish through their parent. Tests open MenuTabActivity with openTabs only
 * after both application services exist, and wait with await, which idles the main looper between
 * checks so responses from background threads get delivered. The backend's request log is read
 * over HTTP: logSeq takes a mark, and logSince and awaitLog look only at requests made after it.
 * HostTelephony.phoneNumber is static state shared by all tests and is reset before each.
 */
package com.free.cast.listen.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import com.free.cast.listen.one.object.ProgramObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * The host's part of the app's start under Robolectric: the backend stand-in (stubs/backend) on
 * this machine, a device with a telephony id and number, mounted storage with free space, a
 * network, and media info for MediaPlayer. Robolectric's TabActivity/ActivityGroup/TabHost shadows
 * are fakes that never start a tab's activity, and its Activity.getParent() ignores the parent the
 * platform attaches: the shadows below let the real framework code run, and answer "not an SDK
 * sandbox activity" where Robolectric's package manager cannot. The application is the manifest's AppApplication; the
 * services it binds are created when the main looper first runs, after this set-up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostTest.HostTelephony.class, HostTest.HostContextImpl.class, HostTest.ChildActivity.class, HostTest.RealTabActivity.class,
		HostTest.RealActivityGroup.class, HostTest.RealTabHost.class, HostTest.RealTabSpec.class, HostTest.NoSdkSandbox.class})
public abstract class HostTest {

	// Fixed values the telephony shadow hands the app, so requests carrying them are the same in
	// every run.
	public static final String DEVICE_ID = "352099001761481";
	public static final String PHONE_NUMBER = "+821012345678";
	// 600000 ms, ten minutes, reported as the duration of every media source.
	public static final int MEDIA_DURATION_MS = 600000;

	@Implements(TelephonyManager.class)
	public static class HostTelephony extends ShadowTelephonyManager {
		/**
		 * Static and writable so a test can change the reported number; setUpHost puts it back
		 * before every test so a change does not leak into the next.
		 */
		public static String phoneNumber = PHONE_NUMBER;

		@Implementation
		protected String getDeviceId() {
			return DEVICE_ID;
		}

		@Implementation
		protected String getLine1Number() {
			return phoneNumber;
		}
	}

	/**
	 * As the platform does: implicit service intents are refused only from targetSdkVersion 21 on,
	 * and one ServiceConnection may be bound to several services (Robolectric keeps one service per
	 * connection, so each bind gets a connection of its own that hands the calls on).
	 */
	@Implements(className = "android.app.ContextImpl")
	public static class HostContextImpl extends ShadowContextImpl {
		@Override
		protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
			// Both callbacks are forwarded unchanged, with the same name and binder, to the
			// caller's connection.
			return super.bindService(service, new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder binder) {
					connection.onServiceConnected(name, binder);
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					connection.onServiceDisconnected(name);
				}
			}, flags);
		}

		@Override
		protected void validateServiceIntent(Intent service) {
			// LOLLIPOP is API 21; below it the parent's check is skipped entirely, so implicit
			// service intents bind.
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
				super.validateServiceIntent(service);
			}
		}
	}

	@Implements(Activity.class)
	public static class ChildActivity extends ShadowActivity {
		@Implementation
		protected Activity getParent() {
			// A parent Robolectric knows about wins; otherwise the platform's mParent field, set
			// when the child is attached, is read from the real Activity.
			Activity parent = super.getParent();
			return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
		}

		/** As the platform does: a child's finish() is its parent's finishFromChild(). */
		@Implementation
		protected void finish() {
			// With a parent the group decides what finishing means; in Hot100Test a tab child's
			// back ends with the tab host finishing.
			Activity parent = ReflectionHelpers.getField(realActivity, "mParent");
			if (parent != null) {
				parent.finishFromChild(realActivity);
			} else {
				super.finish();
			}
		}
	}

	// Empty subclasses: registering them for TabActivity and ActivityGroup puts ChildActivity's
	// behaviour in place of Robolectric's shadows for those classes, so the framework's own tab
	// code runs.
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ChildActivity {}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ChildActivity {}

	// Bare shadows with no implementations, so the real TabHost and TabSpec methods run.
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		/**
		 * Always false, for any context and intent.
		 */
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	@Before
	public void setUpHost() throws Exception {
		HostTelephony.phoneNumber = PHONE_NUMBER;
		// The backend must answer before any app code sends a request.
		startBackend();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 1 << 20 = 1048576 total blocks and 1 << 19 = 524288 free and available, so half the
		// storage reads as free.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		// Every data source reports a 600000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
	}

	/** Runs the main looper until the condition holds, letting background requests come back. */
	public static void await(String what, BooleanSupplier condition) {
		// The deadline is 20 seconds. Each pass idles the looper before testing, and the condition
		// is tested before the deadline so a last success still counts; the 20 ms sleep lets
		// background threads make progress.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt fails the test instead of being swallowed.
				throw new AssertionError(e);
			}
		}
	}

	/** The tab host as IntroActivity opens it ("free listen"), with the services bound. */
	static ActivityController<MenuTabActivity> openTabs() {
		// Waiting first means the tab host is created only after both services exist; setup() then
		// takes the activity through create, start and resume and makes it visible.
		awaitServices();
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, MenuTabActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return Robolectric.buildActivity(MenuTabActivity.class, intent).setup();
	}

	/** The main screen as the intro opens it, once the services are bound, showing the given tab. */
	static MenuTabActivity openTab(int index) {
		MenuTabActivity menu = openTabs().get();
		// layout() lets the newly selected child activity lay out before the caller reads it.
		menu.getTabHost().setCurrentTab(index);
		layout();
		return menu;
	}

	/** Lets queued work and a few frames (layout, list scroll callbacks) run. */
	static void layout() {
		// Advances the main looper's clock 100 ms, running anything posted with a delay inside
		// that window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	public static String get(String url) {
		// Reads the whole body as UTF-8; any failure, including an unreachable backend, becomes an
		// AssertionError.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The last request number the backend stand-in has logged. */
	public static int logSeq() {
		String log = get("http://app.example/stub/log").trim();
		// The sequence is the first tab-separated field of the last line; for a last line starting
		// "17\t" the mark is 17, and an empty log gives 0.
		return log.isEmpty() ? 0 : Integer.parseInt(log.substring(log.lastIndexOf('\n') + 1).split("\t")[0]);
	}

	/** The requests logged after seq, one "path?query body" a line. */
	public static String logSince(int seq) {
		StringBuilder out = new StringBuilder();
		// Fields 4, 5 and 6 are path, query and body; the -1 limit keeps trailing empty fields so
		// a request with no body still has seven, and shorter lines such as a blank one are
		// skipped. A parameterless GET becomes "path? " followed by an empty body.
		for (String line : get("http://app.example/stub/log?since=" + seq).split("\n")) {
			String[] f = line.split("\t", -1);
			if (f.length > 6) {
				out.append(f[4]).append('?').append(f[5]).append(' ').append(f[6]).append('\n');
			}
		}
		return out.toString();
	}

	public static void awaitLog(int seq, String part) {
		// A plain substring match anywhere in the requests logged after seq, polled through await.
		await(part, () -> logSince(seq).contains(part));
	}

	/** Checks that intent opens the program page on programId with that top menu button selected, and that the program click log went out. */
	public static void assertOpensProgramPage(Intent intent, String programId, int menuIndex, int seq) {
		// The -1 default makes a missing menu index fail rather than match index 0.
		assertEquals(CastActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(programId, ((ProgramObject) intent.getSerializableExtra(CastActivity.INTENT_EXTRA_KEY_PROGRAM_OBJECT)).getProgramId());
		assertEquals(menuIndex, intent.getIntExtra(CastActivity.INTENT_EXTRA_KEY_SELECTED_MENU_INDEX, -1));
		// The trailing space pins the query to exactly p_idx=<id>, so id 104 cannot match a logged
		// p_idx=1040.
		awaitLog(seq, "/cast365/api/v2/log_program.asp?p_idx=" + programId + " ");
	}

	/** The text a TextView in view shows. */
	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Waits until this application's AppApplication has both of its services. */
	public static void awaitServices() {
		// The services are held statically by AppApplication, so each must also belong to this
		// test's application, not one left from an earlier test.
		await("services bound", () -> AppApplication.getMediaPlayerService() != null && AppApplication.getDownloadService() != null
				&& AppApplication.getMediaPlayerService().getApplication() == RuntimeEnvironment.getApplication()
				&& AppApplication.getDownloadService().getApplication() == RuntimeEnvironment.getApplication());
	}

	private static boolean backendUp() {
		try (Socket socket = new Socket()) {
			// Anything listening on local port 80 within 500 ms counts as up; any IOException
			// counts as down.
			socket.connect(new InetSocketAddress("127.0.0.1", 80), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Brings up the backend stand-in once for the whole run, unless it already answers. */
	static synchronized void startBackend() throws Exception {
		if (backendUp()) {
			return;
		}
		// Starts the same java executable as this JVM on a single source file, with all output
		// going to target/backend.log.
		String java = ProcessHandle.current().info().command().orElse("java");
		Process backend = new ProcessBuilder(java, "stubs/backend/Backend.java")
				.redirectErrorStream(true).redirectOutput(new File("target/backend.log")).start();
		// The process lives for the whole JVM and is shared by every test class; the hook ends it
		// at exit.
		Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
		long end = System.currentTimeMillis() + 30000;
		while (!backendUp()) {
			// Polls every 100 ms and fails if the process dies or 30 seconds pass without it
			// answering.
			if (!backend.isAlive() || System.currentTimeMillis() > end) {
				fail("backend stand-in did not start, see target/backend.log");
			}
			Thread.sleep(100);
		}
	}
}
