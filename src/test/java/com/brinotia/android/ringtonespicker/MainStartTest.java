/*
 * Starts the picker and checks its layout: the menus, the list and a single ad banner. With native
 * graphics measuring real text, it also checks that the top menu's labels fit on one line and that
 * its buttons are wide enough for their images at the default width.
 */
package com.brinotia.android.ringtonespicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest extends MainHost {

	@Test
	public void pickerIntentOpensMenusListAndAdBanner() {
		start(pickerIntent(null));

		assertEquals(View.VISIBLE, main.findViewById(R.id.topMenuLL).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.bottomMenuLL).getVisibility());
		assertNotNull(main.findViewById(R.id.listView1));
		LinearLayout adPlace = main.findViewById(R.id.adLLO3);
		// The ad holder gets exactly one child, and that child is an AdView.
		assertEquals(1, adPlace.getChildCount());
		assertTrue(adPlace.getChildAt(0) instanceof AdView);
	}

	/** At the default 320dp width, with text measured for real: each label whole on one line, each button's art uncut. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void topMenuShowsItsLabelsAndButtonsWhole() {
		start(pickerIntent(null));
		for (int id : new int[] {R.id.topMenuInternalCB, R.id.topMenuExternalCB}) {
			CheckBox box = main.findViewById(id);
			assertEquals(1, box.getLineCount());
			// The width must cover the left compound padding, which holds the box mark, plus the
			// measured label.
			assertTrue(box.getWidth() >= box.getCompoundPaddingLeft() + box.getPaint().measureText(box.getText().toString()));
		}
		for (int id : new int[] {R.id.topMenuFileTypesButton, R.id.topMenuFoldersButton, R.id.topMenuArtistButton}) {
			ImageButton button = main.findViewById(id);
			// The width must cover the image's natural width plus both paddings, so the art is not
			// scaled down or cut.
			assertTrue(button.getWidth() >= button.getDrawable().getIntrinsicWidth() + button.getPaddingLeft() + button.getPaddingRight());
		}
	}
}
