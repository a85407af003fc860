/*
 * Tests the start path. The root splash sends the device report, warns when there is no network or
 * the link is GPRS, and after a delay hands over to Boutique, whose bottom bar opens other
 * screens. Each start goes through startSplash, which grants storage only when root asked for it.
 * Looper time is idled in fixed amounts so the splash's delayed hand-over, or its absence, happens
 * inside the test.
 */
package com.ixbevel.ishangman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTest {

	/**
	 * Returns the splash so a test can check whether it finished and what it started.
	 */
	private root startSplash() {
		root splash = Robolectric.buildActivity(root.class).setup().get();
		if (shadowOf(splash).getLastRequestedPermission() != null) grantStorage(splash);
		return splash;
	}

	@Test
	public void splashOpensHomeWithTheServiceList() throws Exception {
		root splash = startSplash();
		// service.devices gains one entry per device report the service receives.
		assertEquals("the device report goes out once, with a new cache folder", 1, service.devices.size());
		// Two seconds of looper time must be enough for the splash's delay to pass and home to
		// open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(splash.isFinishing());
		Boutique home = follow(splash, Boutique.class);
		assertTrue(home.getIntent().getBooleanExtra("firstLoad", false));
		ListView list = home.findViewById(R.id.boutique_list);
		// The count is polled rather than read once, because the rows come from the service after
		// the screen is shown. Twelve rows are expected.
		waitFor("the home list", () -> list.getAdapter().getCount() == 12);
		topItem first = (topItem) list.getAdapter().getItem(0);
		assertEquals("the most collected comic first", "猫咪大作战", first.gettitle());

		list.getAdapter().getView(0, null, list).performClick();
		Opus opus = follow(home, Opus.class);
		assertEquals(first.getid(), opus.getIntent().getStringExtra("id"));

		// The second start keeps the same service and device, so a report count still at 1 shows
		// that no report was sent again.
		startSplash();
		assertEquals("no second report once the folder exists", 1, service.devices.size());
	}

	@Test
	public void withoutNetworkTheSplashOnlyCloses() {
		network(null, 0, null);
		root splash = startSplash();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("无法连接到网络", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Five seconds are idled so that any delayed start of home would have happened before the
		// checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void onGprsTheTrafficWarningLetsTheUserGoOnOrQuit() {
		network(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_MOBILE, "GPRS");
		root splash = startSplash();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The first idle runs the work from the click, then four more seconds let the delayed
		// hand-over to home run.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		follow(splash, Boutique.class);

		root other = startSplash();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(other.isFinishing());
		assertNull(shadowOf(other).getNextStartedActivity());
	}

	@Test
	public void bottomBarHandsOnToTheOtherScreens() {
		Boutique home = launch(Boutique.class, null);
		// The third bottom button finishes home and opens TopListActivity.
		home.findViewById(R.id.boutique_imv_3).performClick();
		assertTrue(home.isFinishing());
		follow(home, TopListActivity.class);

		home = launch(Boutique.class, null);
		home.findViewById(R.id.boutique_imv_4).performClick();
		// The fourth button passes "Boutique" as the "classname" extra of what it starts.
		assertEquals("Boutique", shadowOf(home).getNextStartedActivity().getStringExtra("classname"));
	}
}
