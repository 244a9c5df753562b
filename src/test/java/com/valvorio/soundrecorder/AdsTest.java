/*
 * Robolectric tests of the ad features against a local HTTP server. setUp points the offers,
 * params and stats URLs at that server, marks the network as connected Wi-Fi, serves one small PNG
 * under two names, publishes five offers and installs one of their packages. Each test then sets
 * the params line, starts SoundRecorderActivity and polls with waitFor until background loads
 * reach the UI. The tests check the banner, the wall's filtered and sorted list, the view intents
 * and stats requests made by clicks, and the promo codes that turn ads off.
 */
package com.valvorio.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvorio.standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The ads against the local stand-in server: params, offers, images and stats.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	private StandInServer server;
	private Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		server = new StandInServer();
		server.start();
		RecorderUtils.putStringPref(app, "offers_url", server.offersUrl());
		RecorderUtils.putStringPref(app, "params_url", server.paramsUrl());
		RecorderUtils.putStringPref(app, "stats_url", server.statsUrl());
		// AppState and AdWallManager hold static fields that outlive a single test, so they are
		// reset here; with adShown false, openWall waits for a new showing rather than one left by
		// an earlier test.
		AppState.currentPage = 0;
		AppState.shareInfo = null;
		AdWallManager.adShown = false;
		// Code that reads the active network through ConnectivityManager sees a connected Wi-Fi
		// network.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The image is 4 by 4 pixels; the banner test still reads a bitmap width of 200, so the
		// app scales the image after loading it.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		server.putImage("high.png", png.toByteArray());
		server.putImage("banner.png", png.toByteArray());
		// Rates are Low 1.0, High 3.5, Installed 9, Excluded 8 and Mid 2; dropping the installed
		// and the excluded packages leaves High, Mid, Low, which is the wall order the first test
		// expects.
		server.setOffers("<apps>" + offer("Low", "1.0", "pkg.low") + offer("High", "3.5", "pkg.high")
				+ offer("Installed", "9", "pkg.installed") + offer("Excluded", "8", "pkg.excluded")
				+ offer("Mid", "2", "pkg.mid") + "</apps>");
		PackageInfo installed = new PackageInfo();
		installed.packageName = "pkg.installed";
		installed.applicationInfo = new ApplicationInfo();
		installed.applicationInfo.packageName = "pkg.installed";
		// The shadow package manager now reports pkg.installed, which is the case that keeps the
		// 9-rate offer off the wall and out of the banner.
		shadowOf(app.getPackageManager()).installPackage(installed);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The image URL is the lowercased title plus .png, so only High's icon is among the served
	 * images; that is why the first test waits for the icon on row 0.
	 */
	private String offer(String title, String rate, String pkg) {
		return "<app><title>" + title + "</title><desc>About " + title + "</desc><urlImg>"
				+ server.imageUrl(title.toLowerCase() + ".png") + "</urlImg><urlApp>http://store.test/" + pkg
				+ "</urlApp><categories>Tools</categories><revenueType>cpi</revenueType><revenueRate>" + rate
				+ "</revenueRate><androidPackage>" + pkg + "</androidPackage></app>";
	}

	// loaded|banner mode|banner image|banner title|banner text|banner link|wall on|rows|preferred
	// packages|apps|excluded packages|categories|(unused)|scale ratio
	private void params(String bannerMode, String preferred) {
		server.setParams("true|" + bannerMode + "|" + server.imageUrl("banner.png")
				+ "|Banner title|Banner text|http://example.test/banner|true|7|" + preferred
				+ "|8|pkg.excluded|default|x|0.5");
	}

	/**
	 * Polls up to 1000 times, idling the main looper so results posted by background work get run,
	 * and sleeping 10 ms between tries; that gives about ten seconds before the assertion fails
	 * with "timed out".
	 */
	private static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 1000 && !cond.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue("timed out", cond.getAsBoolean());
	}

	private static SoundRecorderActivity start() {
		// setup() drives the activity through create, start and resume, so its views and first
		// loads are started before the test goes on.
		return Robolectric.buildActivity(SoundRecorderActivity.class).setup().get();
	}

	/**
	 * The banner is added to placeforads only after the params have loaded in the background, so
	 * its presence is what the tests wait on.
	 */
	private static View banner(SoundRecorderActivity a) throws InterruptedException {
		ViewGroup place = (ViewGroup) a.findViewById(R.id.placeforads);
		waitFor(() -> place.findViewById(R.id.banner_ad) != null);
		return place.findViewById(R.id.banner_ad);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static ListView openWall(SoundRecorderActivity a) throws InterruptedException {
		a.findViewById(R.id.tab_picks).performClick();
		// Both conditions are needed: adShown flips when the wall is shown, and the list view only
		// exists once the wall layout is in the window.
		waitFor(() -> AdWallManager.adShown && a.findViewById(R.id.app_ads_list) != null);
		return (ListView) a.findViewById(R.id.app_ads_list);
	}

	@Test
	public void adWallListsOffersNotInstalledByRateOpensOneAndCloses() throws Exception {
		params("1", "E");
		SoundRecorderActivity a = start();
		banner(a); // the params are applied
		ListView list = openWall(a);
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the wait dialog is closed
		// A ListView creates child rows only in layout, so without this measure and layout pass
		// getChildCount would stay 0.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertEquals(3, list.getChildCount());
		assertEquals("High", text(list.getChildAt(0), R.id.textview1));
		assertEquals("Mid", text(list.getChildAt(1), R.id.textview1));
		assertEquals("Low", text(list.getChildAt(2), R.id.textview1));
		View row = list.getChildAt(0);
		// The icon is fetched asynchronously, and only High's image is served, so row 0 is the one
		// that can get a background.
		waitFor(() -> row.findViewById(R.id.app_icon).getBackground() != null);
		assertNotNull(((AdEntry) list.getItemAtPosition(0)).icon);

		// The click opens the offer's urlApp and sends a stats request that carries the offer's
		// package.
		list.performItemClick(row, 0, 0);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://store.test/pkg.high", view.getDataString());
		waitFor(() -> server.statsRequests().contains("appnext_stats=null|null|pkg.high|HW"));

		// The wall's close button, then back.
		View wall = (View) list.getParent().getParent();
		((ViewGroup) ((ViewGroup) ((ViewGroup) wall).getChildAt(0)).getChildAt(0)).getChildAt(1).performClick();
		assertFalse(AdWallManager.adShown);
		assertNull(a.findViewById(R.id.app_ads_list));
		openWall(a);
		// Back closes the open wall and is consumed there, so the activity does not finish.
		a.onBackPressed();
		assertFalse(AdWallManager.adShown);
		assertNull(a.findViewById(R.id.app_ads_list));
		assertFalse(a.isFinishing());
	}

	@Test
	public void configuredBannerShowsAndOpensItsLink() throws Exception {
		params("0", "E");
		SoundRecorderActivity a = start();
		View b = banner(a);
		assertEquals("Banner title", text(b, R.id.textView1));
		assertEquals("Banner text", text(b, R.id.textView2));
		// The served 4-pixel image arrives as a 200-pixel-wide bitmap.
		assertEquals(200, ((BitmapDrawable) b.findViewById(R.id.imageView1).getBackground()).getBitmap().getWidth());
		b.findViewById(R.id.textView1).performClick();
		// Clicking the banner hides it (INVISIBLE) as well as opening its configured link.
		assertEquals(View.INVISIBLE, b.getVisibility());
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.test/banner", view.getDataString());
		waitFor(() -> server.statsRequests().contains("appnext_stats=null|null|null|TB"));
	}

	@Test
	public void offerBannerTakesTheFirstListedElseHighestRateNotInstalled() throws Exception {
		// The preferred list is tried in order: pkg.installed is installed and pkg.excluded is in
		// the excluded field, so pkg.low wins despite having the lowest rate, 1.0.
		params("1", "pkg.installed,pkg.excluded,pkg.low");
		View b = banner(start());
		assertEquals("Low", text(b, R.id.textView1));
		b.findViewById(R.id.imageView1).performClick();
		// The started activity is not kept, so the intent is read from the application's record of
		// started activities.
		assertEquals("http://store.test/pkg.low", shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity().getDataString());
		waitFor(() -> server.statsRequests().contains("appnext_stats=pkg.low|null|null|TB"));
		params("1", "E");
		// With no preferred list, the highest rate wins after filtering: Installed at 9 and
		// Excluded at 8 are skipped, leaving High at 3.5.
		assertEquals("High", text(banner(start()), R.id.textView1));
		// With no list in the params, the saved preferred list is used.
		RecorderUtils.saveList(new ArrayList<>(Arrays.asList("pkg.mid")), app, "preffred_apps");
		assertEquals("Mid", text(banner(start()), R.id.textView1));
		// Equal rates keep the offers' order.
		server.setOffers("<apps>" + offer("First", "5", "pkg.first") + offer("Second", "5", "pkg.second") + "</apps>");
		assertEquals("First", text(banner(start()), R.id.textView1));
	}

	/**
	 * Long-presses the trigger, types the code into the dialog's EditText, presses OK, and idles
	 * the looper so the click's work runs.
	 */
	private static void enterCode(View trigger, String code) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		trigger.performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Comparing with the dialog from before the press proves that this press opened a new
		// dialog.
		assertTrue(dialog != before && dialog.isShowing());
		((EditText) shadowOf(dialog).getView()).setText(code);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void promoCodeTurnsAdsOffAndAdAreaIsHiddenAtStart() {
		SoundRecorderActivity a = start();
		for (int trigger : Arrays.asList(R.id.mysettings, R.id.recorder_icon)) {
			// Ads are turned back on at each pass, so the second trigger is also tested starting
			// from ads on.
			RecorderUtils.putBooleanPref(app, "ads", true);
			enterCode(a.findViewById(trigger), "free please");
			assertTrue(RecorderUtils.getBooleanPref(app, "ads", true));
			// Each trigger is tested with its own accepted code: disableads on the settings icon
			// and exampleapps on the recorder icon.
			enterCode(a.findViewById(trigger), trigger == R.id.mysettings ? "disableads" : "exampleapps");
			assertFalse(RecorderUtils.getBooleanPref(app, "ads", true));
		}
		// A fresh activity started while the ads pref is false hides the ad area and the margin
		// line below it.
		SoundRecorderActivity off = start();
		assertEquals(View.GONE, off.findViewById(R.id.placeforads).getVisibility());
		assertEquals(View.INVISIBLE, off.findViewById(R.id.linemargin).getVisibility());
	}
}
