/*
 * Has one report-only test: it starts IntroActivity from the launcher intent, then prints the
 * visible views and any open dialog and saves the decor view as a PNG, asserting nothing about
 * what they show.
 */
package com.free.cast.listen.one;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host: launches the launcher activity of the manifest through the real
 * AppApplication, waits for the intro's server data, prints what the screen shows and saves a
 * screenshot. Run with: mvn test -Dtest=AppLauncher
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends HostTest {

	@Test
	public void launch() throws Exception {
		// The package manager builds the launcher intent from the manifest, so the intro starts as
		// it would from the home screen.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
		awaitServices();
		await("the intro banners", () -> AppApplication.getIntroBannerApiObject() != null);
		// Two more seconds let work that follows the banner load finish before the screen is read.
		long settled = System.currentTimeMillis() + 2000;
		await("the intro to settle", () -> System.currentTimeMillis() > settled);

		View root = intro.getWindow().getDecorView();
		System.out.println("== " + intro.getClass().getSimpleName() + " ==");
		print(root, "");
		// Only the latest AlertDialog is reported, and only while it is showing.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
		}

		// NATIVE graphics mode lets draw render real pixels; the root must already have a size, as
		// createBitmap rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screenshots/intro.png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}

	private static void print(View view, String indent) {
		// A view that is not VISIBLE is skipped with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view instanceof AdapterView) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((AdapterView<?>) view).getCount() + " rows");
		}
		// AdapterViews are ViewGroups too, so after their row count their built rows are printed
		// beneath.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
