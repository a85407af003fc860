package com.ixbevel.ishangman;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): plays the host's part around the app's own launcher activity.
 * The stand-in service and the device come from AppTest; this launches root, lets the user grant
 * storage, lets the splash's delay pass, follows it to the home screen, prints the home screen's
 * rows and saves a screenshot to target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
	@Test
	public void start() throws Exception {
		root splash = Robolectric.buildActivity(root.class).setup().get();
		grantStorage(splash);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Boutique home = follow(splash, Boutique.class);
		ListView list = home.findViewById(R.id.boutique_list);
		waitFor("the home screen's list", () -> list.getAdapter().getCount() > 0);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			topItem row = (topItem) list.getAdapter().getItem(i);
			System.out.println(row.gettitle() + " | 作者:" + row.getauthor() + " | 题材:" + row.getcartoon_theme() + " | " + row.gettypenum());
		}
		View root = home.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/home.png");
	}
}
