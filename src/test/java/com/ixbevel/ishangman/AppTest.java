package com.ixbevel.ishangman;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.bumptech.glide.Glide;
import com.ixbevel.ishangman.data.DBHelper;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.ixbevel.ishangman.stub.ComicService;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for the tests and the start command: the stand-in service behind the proxy
 * setting, and the device (storage mounted, a Wi-Fi network up, the SDK-sandbox flag that
 * ActivityGroup children trip over turned off). The app's own classes do the rest.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ComicService service;
	protected Context app;
	/** Addresses the main thread asked for itself (a device refuses network on its main thread). */
	protected static final List<String> onMainThread = new CopyOnWriteArrayList<>();

	static {
		ProxySelector proxies = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				if (Looper.getMainLooper() != null && Looper.getMainLooper().isCurrentThread()) onMainThread.add(uri.toString());
				return proxies.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
				proxies.connectFailed(uri, sa, e);
			}
		});
		// As on Android, URL.getContent() of an image gives its stream (the JVM would give an AWT
		// image source). The factory can be set once per JVM.
		try {
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				public Object getContent(URLConnection c) throws IOException {
					return c.getInputStream();
				}
			});
		} catch (Error alreadySet) {
		}
	}

	@Before
	public void hostUp() throws Exception {
		service = ComicService.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(service.port()));
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// This test's own storage, even where a thread left from the last test asked for it first.
		ShadowEnvironment.setExternalStorageDirectory(RuntimeEnvironment.getTempDirectory().createIfNotExists("external-cache"));
		network(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_WIFI, "");
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		Util.uid = 0;
		onMainThread.clear();
		// Each test is a new app process: Glide's process-wide instance starts afresh too, so no
		// load left from an earlier test (its result lost with that test's looper) is joined.
		ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
		// An AsyncTask's background part runs as it is started, so each test sees one order of
		// events (threads the app starts itself still run on their own).
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void hostDown() {
		service.stop();
	}

	/**
	 * The service can't be reached until online(): the proxy is port 1, where nothing listens. (A
	 * freed ephemeral port can turn out to be the connection's own, which then reaches itself.)
	 */
	protected static void offline() {
		System.setProperty("http.proxyPort", "1");
	}

	protected void online() {
		System.setProperty("http.proxyPort", String.valueOf(service.port()));
	}

	/** Sets the active network; a null state means none. */
	protected void network(NetworkInfo.State state, int type, String subtypeName) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = null;
		if (state != null) {
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, state);
			ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
		}
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** Runs the main looper and lets worker threads go on until cond holds. */
	protected static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
		}
		fail("timed out waiting for " + what);
	}

	/** Waits until no thread of the given kinds (the app's own request threads) runs. */
	protected static void waitForThreads(String what, Class<?>... kinds) throws InterruptedException {
		waitFor(what, () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> Arrays.stream(kinds).anyMatch(k -> k.isInstance(t))));
	}

	/** The user grants the storage permission that the activity asked for. */
	protected static void grantStorage(Activity a) {
		ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
		shadowOf(a.getApplication()).grantPermissions(req.requestedPermissions);
		a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[req.requestedPermissions.length]);
		Intent dialog = shadowOf(a).peekNextStartedActivity();
		if (dialog != null && dialog.getComponent() == null) shadowOf(a).getNextStartedActivity();
	}

	/** Starts an activity as the system would, through its whole start-up. */
	protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static void type(Login login, String name, String password) {
		((EditText) login.findViewById(R.id.et_uname)).setText(name);
		((EditText) login.findViewById(R.id.et_pwd)).setText(password);
	}

	/** Logs in as test (uid 1), ticking 记住 (a tap on its line) when asked. */
	protected static void logIn(Login login, boolean remember) throws Exception {
		type(login, "test", "123456");
		if (remember) login.findViewById(R.id.submitLine).performClick();
		login.findViewById(R.id.img_login).performClick();
		waitFor("the login", login::isFinishing);
	}

	/** The comic name of each of uid's shelf rows for comic mid, as the shelf keeps them. */
	protected List<String> shelfRows(int uid, String mid) {
		List<String> names = new ArrayList<>();
		try (Cursor c = new DBHelper(app).getReadableDatabase().rawQuery("select ud_bname from userdata where ud_uid=? and ud_mid=?",
				new String[] { String.valueOf(uid), mid })) {
			while (c.moveToNext()) names.add(c.getString(0));
		}
		return names;
	}

	/** The next activity that from asked the system to start, started. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(cls.getName()))
			fail("expected " + cls.getSimpleName() + " to be started, got " + next);
		return launch(cls, next);
	}
}
