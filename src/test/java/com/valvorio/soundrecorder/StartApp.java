/*
 * start() optionally points the app's server URL preferences at the base in the standin property,
 * finds the launcher activity through the package manager, runs it to resumed and visible and
 * drains the main looper. The decor view is then laid out and drawn at a fixed 480 by 800 into a
 * PNG, and printTexts walks that same view tree.
 */
package com.valvorio.soundrecorder;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: launches the app as Android would (the manifest's launcher activity in its
 * application), saves a picture of the main window to target/start/main.png and prints the texts
 * on screen. Run with: mvn -q test -Dtest=StartApp (-Dstandin=BASE_URL points it at a stand-in server)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		String standIn = System.getProperty("standin");
		if (standIn != null) {
			// Each key gets the base plus a suffix, so the base must end in '/': a base B gives
			// drive_root_url B and revoke_url B + "revoke".
			for (String[] pref : new String[][] { { "drive_root_url", "" }, { "revoke_url", "revoke" },
					{ "offers_url", "offers" }, { "params_url", "params" }, { "stats_url", "stats" } }) {
				RecorderUtils.putStringPref(RuntimeEnvironment.getApplication(), pref[0], standIn + pref[1]);
			}
		}
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0);
		// The first launcher match is taken; with none this fails with IndexOutOfBoundsException.
		Class<? extends Activity> main = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		// setup() runs create, start, postCreate, resume and visible in order, with the launcher
		// intent as the activity's intent.
		Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
		ShadowLooper.idleMainLooper();

		View window = activity.getWindow().getDecorView();
		// Exact specs force the window to the bitmap's size, so the picture holds the whole window
		// and nothing more.
		window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 480, 800);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		window.draw(new android.graphics.Canvas(picture));
		File out = new File("target/start/main.png").getAbsoluteFile();
		out.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Started " + main.getName() + "; picture: " + out);
		printTexts(window);
	}

	/**
	 * Depth-first, parents before children; an invisible or gone view ends the walk of its whole
	 * subtree. A visible layout holding a Button "Rec" and a gone TextView prints "  Rec" alone,
	 * as Button is a TextView.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
