/*
 * Opens a station screen through StationHost and clicks three items of its options menu: about
 * shows a dialog whose visible texts are checked in order, preferences starts PodcastPreferences,
 * and rate starts an ACTION_VIEW intent to a market: URI built from the Market56119_sublink
 * string.
 */
package com.selrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The items of default_options_menu on a station screen, which ThemeHelper handles. */
@RunWith(RobolectricTestRunner.class)
public class ScreenMenuTest {

	@Test
	public void optionsMenuShowsAboutAndOpensPreferencesAndTheStoreLink() {
		// 180000 ms is the length StationHost gives every track, long enough that nothing ends
		// during the test.
		Activity screen = new StationHost(180000).open("Radio97427");

		assertTrue(shadowOf(screen).clickMenuItem(R.id.about));
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		// StationHost.screen lists each visible non-empty text on its own line, so the dialog's
		// title, version line and button appear in view order.
		assertEquals("About Selrinex Radio\nVersion 1.0\nOK\n", StationHost.screen(about));

		assertTrue(shadowOf(screen).clickMenuItem(R.id.preferences));
		// getNextStartedActivity returns the intent the click started, or null if it started none.
		assertEquals(PodcastPreferences.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		assertTrue(shadowOf(screen).clickMenuItem(R.id.rate));
		Intent store = shadowOf(screen).getNextStartedActivity();
		assertNotNull("no store link started", store);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://" + screen.getString(R.string.Market56119_sublink), store.getDataString());
	}
}
