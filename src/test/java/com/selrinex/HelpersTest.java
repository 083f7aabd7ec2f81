/*
 * Checks three small helpers under Robolectric: ColorParser's reading of a "#rrggbb" colour, the
 * play mode PodcastPreferences returns when nothing is stored, and the summary of the
 * DEFAULT_PLAY_MODE list preference as its value changes.
 */
package com.selrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void colorParserReadsTheTitleColourAndRefusesABadOne() {
		// Six hex digits carry no alpha, so the result gets a full-opacity top byte: 0xff followed
		// by be, be, be.
		assertEquals(0xffbebebe, ColorParser.parse("#bebebe"));
		// A value without the leading '#' and a five-digit value are both rejected with an
		// exception, not read as a default colour.
		assertThrows(IllegalArgumentException.class, () -> ColorParser.parse("bebebe"));
		assertThrows(IllegalArgumentException.class, () -> ColorParser.parse("#bebeb"));
	}

	@Test
	public void playModeIsStreamWhenNothingIsStored() {
		assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void preferencesSummaryShowsThePlayModeAndFollowsAChange() {
		// setup() takes the activity through create, start and resume, so the preference screen
		// exists before findPreference looks up the key.
		PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		ListPreference playMode = (ListPreference) prefs.findPreference("DEFAULT_PLAY_MODE");
		assertEquals("Stream", playMode.getSummary());

		// STREAM is the only PlayerType, so the change clears the value and chooses STREAM again.
		playMode.setValue(null);
		// The summary follows the value only once the main looper has run, so each change is
		// followed by an idle before the check.
		shadowOf(Looper.getMainLooper()).idle();
		// A cleared value has no entry to show, so the summary becomes null.
		assertNull(playMode.getSummary());
		playMode.setValue("STREAM");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Stream", playMode.getSummary());
	}
}
