/*
 * Checks that the app runs under AppApplication and that IntroActivity, after its services are
 * awaited, has its background layout and list.
 */
package com.free.cast.listen.one;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calteto.android.freecast.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends HostTest {

	@Test
	public void appBindsBothServicesAndIntroOpensWithItsLayout() {
		Application application = RuntimeEnvironment.getApplication();
		// The application instance is created from the manifest, so this checks its declared
		// application class.
		assertTrue(application instanceof AppApplication);

		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		awaitServices();

		assertNotNull(intro.findViewById(R.id.intro_bg_layout));
		assertNotNull(intro.findViewById(R.id.intro_listview));
	}
}
