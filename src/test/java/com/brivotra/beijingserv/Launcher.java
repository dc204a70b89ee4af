/*
 * Runs the app's start-up under Robolectric in this order: the servers, then the manifest's
 * launcher activity, the service it starts, and the activity it opens next. That last screen's
 * view tree is printed and drawn to a PNG. The order matters because each step reads what the step
 * before left queued on the application shadow.
 */
package com.brivotra.beijingserv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's host: starts the replacement server and mosquitto, launches the launcher activity as
 * Android does, runs the service it starts, lets the splash end, follows the activity it opens and
 * prints that screen (class and visible texts) and saves it as target/screen.png. Not run by
 * `mvn test`; run it with `mvn test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {
	@Test
	public void start() throws Exception {
		// This runs first so that the beijingserv.server property is set before any app code calls
		// AppRunInfo.getServer.
		TestServers.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
		launch.setClassName(app, info.activityInfo.name);
		Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup();
		// Moves the paused main looper's clock forward two seconds, running delayed posts that
		// fall within that time, such as a splash timer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent service = shadowOf(app).getNextStartedService();
		if (service != null) {
			// Robolectric records started services without running them, so the service is built
			// and started here by hand, with flags 0 and start id 1.
			Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create().startCommand(0, 1);
		}
		Intent next = shadowOf(app).getNextStartedActivity();
		// This assumes the launcher opened another activity; if it did not, next is null and the
		// run stops with an exception.
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View root = screen.getWindow().getDecorView();
		System.out.println("Screen: " + screen.getClass().getName());
		print(root);
		// The bitmap takes the decor view's laid-out size, so the configured 360 by 640 dp at
		// xhdpi's factor of 2 gives 720 by 1280 px.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved target/screen.png");
	}

	private static void print(View view) {
		// A depth-first walk. Buttons and edit texts are TextView subclasses, so they print too,
		// while hidden or empty ones are skipped.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
