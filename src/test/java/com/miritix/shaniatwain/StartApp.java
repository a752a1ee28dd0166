package com.miritix.shaniatwain;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way its launcher does, to look at one screen: the media server stand-in
 * runs, the screen named by the system property "screen" (Audio541676, Audio541900 or
 * Audio542026) opens by its launcher intent under Robolectric, settles, is drawn into
 * target/SCREEN.png, and what it shows is printed. Not part of the plain test run: README.md
 * gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "Audio541676");
		// Same port property and default as MediaServer.main.
		MediaServer server = MediaServer.start(Integer.getInteger("media.port", 8000));
		try {
			// Made after the server starts and before the activity, so the services exist and can
			// be bound when the screen starts.
			Host host = new Host();
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(host.app.getPackageName());
			for (ResolveInfo found : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
				// Matched by the simple class name; if several names end so, the last one wins.
				if (found.activityInfo.name.endsWith("." + screen)) {
					launcher.setClassName(found.activityInfo.packageName, found.activityInfo.name);
				}
			}
			if (launcher.getComponent() == null) {
				throw new IllegalArgumentException("No launcher entry for the screen " + screen);
			}
			Activity activity = Robolectric.buildActivity(
					Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
					.setup().get();
			// setup has run the activity to resumed. settle then runs the services, tasks and
			// messages it started, so the picture shows the settled screen.
			host.settle();

			View window = activity.getWindow().getDecorView();
			// The qualifiers make the screen 360x640 dp at xhdpi's 2 px per dp, 720x1280 px.
			Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(picture));
			File png = new File("target", screen + ".png");
			try (OutputStream out = new FileOutputStream(png)) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}

			System.out.println("Screen " + screen + ": " + activity.getTitle() + " (picture: " + png + ")");
			RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
			for (int i = 0; i < rows.getChildCount(); i++) {
				System.out.println("  row " + i + ": " + texts(rows.getChildAt(i)));
			}
			View controls = activity.findViewById(R.id.music_controls);
			if (controls instanceof ViewGroup) {
				System.out.println("  controls: " + texts(controls));
			}
		} finally {
			server.stop();
		}
	}

	/** The texts a view shows, in layout order, " | " between them. */
	private static String texts(View view) {
		if (view instanceof TextView) {
			// Only the TextView's own visibility is checked: INVISIBLE and GONE both give an empty
			// string, but a hidden parent does not.
			return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
		}
		StringBuilder shown = new StringBuilder();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				String text = texts(group.getChildAt(i));
				// Empty texts are skipped, so no " | " is doubled or left at an end.
				if (text.length() > 0) {
					shown.append(shown.length() > 0 ? " | " : "").append(text);
				}
			}
		}
		return shown.toString();
	}
}
