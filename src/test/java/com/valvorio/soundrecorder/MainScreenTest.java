/*
 * Robolectric tests of the main screen's tab strip and of an activity recreate. The first test
 * clicks the player and recorder tabs and checks the ViewPager's page, the static
 * AppState.currentPage and which selector marker shows. The second recreates the activity and
 * checks that the recorder icon's long press opens its dialog on the new instance.
 */
package com.valvorio.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void tabsSwitchPagesAndMarkers() {
		// AppState is static and other tests leave it at 1, so it is reset before the activity is
		// built.
		AppState.currentPage = 0;
		SoundRecorderActivity activity = Robolectric.buildActivity(SoundRecorderActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		assertEquals(0, pager.getCurrentItem());

		activity.findViewById(R.id.tab_player).performClick();
		// Idles the looper so work posted by the tab click runs before the pager is read.
		ShadowLooper.idleMainLooper();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(1, AppState.currentPage);
		// On page 1 the right marker shows and the left one is hidden; page 0 reverses them.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_selector_right).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.tab_selector_left).getVisibility());
		// Both pages are built, so the player's controls are on screen beside the recorder's.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.player_play).getVisibility());

		activity.findViewById(R.id.tab_recorder).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, pager.getCurrentItem());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_selector_left).getVisibility());
	}

	@Test
	public void recreatedRecorderPageWorksOnTheNewActivity() {
		ActivityController<SoundRecorderActivity> controller = Robolectric.buildActivity(SoundRecorderActivity.class).setup();
		SoundRecorderActivity first = controller.get();
		SoundRecorderActivity second = controller.recreate().get();
		assertNotSame(first, second);
		// The long press on the recorder icon opens the code dialog on the activity on screen.
		second.findViewById(R.id.recorder_icon).performLongClick();
		Context owner = ShadowAlertDialog.getLatestAlertDialog().getContext();
		// The dialog's context can be a wrapper around the activity, so wrappers are unwrapped
		// until an Activity is reached. Matching the second activity shows the long press did not
		// keep the destroyed first activity.
		while (owner instanceof ContextWrapper && !(owner instanceof Activity))
			owner = ((ContextWrapper) owner).getBaseContext();
		assertSame(second, owner);
	}
}
