/*
 * Runs a manual launch rather than an assertion. It resolves the launcher activity through the
 * package manager, starts it, and waits for the activity it asks to open. It then builds that
 * activity as Home from the same intent and waits until the title and feed have filled. Finally it
 * prints the title, the tab count and the feed rows, and draws the decor view into a PNG.
 */
package com.app.launch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.app.BaseApplication;
import com.app.R;
import com.app.TestSupport;
import com.app.model.Topic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as its users do (README: "Start the app"): the launcher's activity, against the
 * stand-ins, with the device at Zhongguancun; from the splash to Home. Prints what Home shows and
 * saves a picture of it as target/home.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp extends TestSupport {

	@Test
	public void launch() throws Exception {
		// The device is placed before the launcher activity starts, so the location is already
		// there when the splash and Home look for it.
		placeDevice(39.9834, 116.3162);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(BaseApplication.getInstance().getPackageName());
		List<ResolveInfo> launchers = BaseApplication.getInstance().getPackageManager().queryIntentActivities(main, 0);
		// The first resolved activity is taken and loaded by name, so the run follows whatever the
		// manifest declares as launcher.
		Class<?> splash = Class.forName(launchers.get(0).activityInfo.name);
		System.out.println("launcher activity: " + splash.getName());
		android.app.Activity welcome = Robolectric.buildActivity(splash.asSubclass(android.app.Activity.class), main)
				.setup().get();
		// Robolectric records a started activity without launching it; peek leaves the intent
		// queued so getNextStartedActivity can take it on the next line.
		idleUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		System.out.println("the splash opens: " + next.getComponent().getClassName());

		// The next screen is built by hand from the splash's own intent, so Home receives the same
		// extras a real start would pass.
		android.app.Activity home = Robolectric
				.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next)
				.setup().get();
		TextView title = (TextView) home.findViewById(R.id.title_name);
		ListView feed = (ListView) home.findViewById(R.id.near_list_view);
		// Waits for a title containing the "·" separator and for more than two rows in the feed.
		idleUntil(() -> title.getText().toString().contains("·") && feed.getCount() > 2);

		System.out.println("Home shows:");
		System.out.println("  title: " + title.getText());
		ViewGroup tabs = (ViewGroup) home.findViewById(R.id.tabs_rg);
		System.out.println("  tabs: " + tabs.getChildCount());
		for (int i = 0; i < feed.getCount(); i++) {
			Object item = feed.getItemAtPosition(i);
			// Only Topic rows are printed: category 0 is reported as the offer to release a topic,
			// category 2 as news, and any other category as a topic.
			if (item instanceof Topic) {
				Topic topic = (Topic) item;
				if (topic.getCategoryId() == 0) {
					System.out.println("  no topic near here yet: an offer to release one");
				} else {
					System.out.println("  " + (topic.getCategoryId() == 2 ? "news: " : "topic: ") + topic.getDesc()
							+ (topic.getAddress() != null ? " (" + topic.getAddress() + ")" : ""));
				}
			}
		}

		View screen = home.getWindow().getDecorView();
		// Math.max(1, …) guards against a view with no size yet, since Bitmap.createBitmap throws
		// for a width or height of 0.
		Bitmap picture = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// A relative path resolved against the working directory; if target does not exist,
		// FileOutputStream throws FileNotFoundException.
		File file = new File("target/home.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}
}
