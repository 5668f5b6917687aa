/*
 * Starts each launcher activity of this package in Robolectric, as a launcher would, and saves a
 * PNG of each screen under target/screens. It binds the cache service through a Host first. Before
 * drawing, it waits until the track list has a row, so each image shows loaded content.
 */
package com.mivorio.dev638528.app990875;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The app's start, as a launcher does it: each launcher activity of the manifest is started with
 * the app's Application, and a screenshot of its screen goes to target/screens/. Run it with the
 * README's start command; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
	@Test
	public void launch() throws Exception {
		// setPackage limits the query to this app's own launcher entries; the assert fails if
		// there are none.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
		assertFalse(entries.isEmpty());
		File screens = new File("target/screens");
		screens.mkdirs();
		Host host = new Host();
		host.bindCacheService();
		for (ResolveInfo entry : entries) {
			Intent intent = new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
			@SuppressWarnings("unchecked")
			Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(entry.activityInfo.name);
			final Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
			// waitFor runs started services and the main looper until at least one track row
			// exists.
			host.waitFor(() -> ((RecyclerView) activity.findViewById(R.id.track_list)).getChildCount() > 0);
			View root = activity.getWindow().getDecorView().getRootView();
			// NATIVE graphics mode makes draw produce real pixels in this bitmap.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new android.graphics.Canvas(bitmap));
			try (OutputStream out = new FileOutputStream(new File(screens, activity.getClass().getSimpleName() + ".png"))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Started " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		}
	}
}
