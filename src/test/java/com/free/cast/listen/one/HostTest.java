package com.free.cast.listen.one;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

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
 * network, and media info for MediaPlayer. The application is the manifest's AppApplication; the
 * services it binds are created when the main looper first runs, after this set-up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostTest.HostTelephony.class, HostTest.HostContextImpl.class})
public abstract class HostTest {

	public static final String DEVICE_ID = "352099001761481";
	public static final String PHONE_NUMBER = "+821012345678";
	public static final int MEDIA_DURATION_MS = 600000;

	@Implements(TelephonyManager.class)
	public static class HostTelephony extends ShadowTelephonyManager {
		@Implementation
		protected String getDeviceId() {
			return DEVICE_ID;
		}

		@Implementation
		protected String getLine1Number() {
			return PHONE_NUMBER;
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
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
				super.validateServiceIntent(service);
			}
		}
	}

	@Before
	public void setUpHost() throws Exception {
		startBackend();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
	}

	/** Runs the main looper until the condition holds, letting background requests come back. */
	public static void await(String what, BooleanSupplier condition) {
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
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until this application's AppApplication has both of its services. */
	public static void awaitServices() {
		await("services bound", () -> AppApplication.getMediaPlayerService() != null && AppApplication.getDownloadService() != null
				&& AppApplication.getMediaPlayerService().getApplication() == RuntimeEnvironment.getApplication()
				&& AppApplication.getDownloadService().getApplication() == RuntimeEnvironment.getApplication());
	}

	private static boolean backendUp() {
		try (Socket socket = new Socket()) {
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
		String java = ProcessHandle.current().info().command().orElse("java");
		Process backend = new ProcessBuilder(java, "stubs/backend/Backend.java")
				.redirectErrorStream(true).redirectOutput(new File("target/backend.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
		long end = System.currentTimeMillis() + 30000;
		while (!backendUp()) {
			if (!backend.isAlive() || System.currentTimeMillis() > end) {
				fail("backend stand-in did not start, see target/backend.log");
			}
			Thread.sleep(100);
		}
	}
}
