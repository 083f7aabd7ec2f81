package com.selrinex;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationListTest {

	@Test
	public void listsStations() {
		StationList list = Robolectric.buildActivity(StationList.class).setup().get();
		ListView view = list.getListView();
		assertEquals(0, view.getAdapter().getCount());
	}
}
