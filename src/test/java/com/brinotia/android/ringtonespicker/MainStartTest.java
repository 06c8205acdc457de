package com.brinotia.android.ringtonespicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest extends MainHost {

	@Test
	public void pickerIntentOpensMenusListAndAdBanner() {
		start(pickerIntent(null));

		assertEquals(View.VISIBLE, main.findViewById(R.id.topMenuLL).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.bottomMenuLL).getVisibility());
		assertNotNull(main.findViewById(R.id.listView1));
		LinearLayout adPlace = main.findViewById(R.id.adLLO3);
		assertEquals(1, adPlace.getChildCount());
		assertTrue(adPlace.getChildAt(0) instanceof AdView);
	}
}
