/*
 * Robolectric tests of the about screen's texts, banner shape and clicks, of the analytics notice
 * following its setting, of the Glide configuration and the preferences fragment, and of how
 * AspectRatioImageView sizes a 200x100 drawable. Small helpers open the about screen, read a
 * TextView's text, and measure a view with an exact width and an at-most height, giving "WxH".
 */
package com.mivorio.dev638528.app990875;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * setup() takes the activity through create, start and resume and makes it visible, so the
	 * banner already has a laid-out width when its height is checked.
	 */
	private static MivorioAboutActivity openAbout() {
		return Robolectric.buildActivity(MivorioAboutActivity.class).setup().get();
	}

	@Test
	public void aboutScreenFillsEveryField() {
		MivorioAboutActivity about = openAbout();
		assertEquals("About Mivorio", about.getSupportActionBar().getTitle().toString());
		assertEquals("Version 5.1.2", text(about, R.id.app_version));
		assertEquals("Developed by sampledev", text(about, R.id.app_developer));
		assertEquals("Build 5.1.2/476", text(about, R.id.build_version));
		assertTrue(text(about, R.id.copyright).contains("2019"));
		assertEquals("Mivorio makes apps for listening to audio.", text(about, R.id.about_mivorio));
		assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());
		assertEquals(View.GONE, about.findViewById(R.id.custom_text).getVisibility());
		View banner = about.findViewById(R.id.mivorio_banner);
		// The banner keeps a 320:100 shape; a width of 640, say, must give a height of
		// Math.round(640 * 100 / 320f) = 200.
		assertEquals(Math.round(banner.getWidth() * 100 / 320f), banner.getHeight());
	}

	@Test
	public void logoAndBannerOpenTheSiteOrToastAndUpCloses() {
		MivorioAboutActivity about = openAbout();
		about.findViewById(R.id.mivorio_logo).performClick();
		Intent opened = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertTrue(opened.getDataString().startsWith("http://www.mivorio.com/"));

		// With checkActivities(true), starting an activity that nothing resolves throws
		// ActivityNotFoundException, which the banner's click must answer with this toast rather
		// than a crash.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		about.findViewById(R.id.mivorio_banner).performClick();
		assertEquals("Unable to open the web page", ShadowToast.getTextOfLatestToast());

		// The up (home) item must finish the screen.
		shadowOf(about).clickMenuItem(android.R.id.home);
		assertTrue(about.isFinishing());
	}

	@Test
	public void analyticsNoticeFollowsTheSettingAcrossStarts() {
		MivorioApplication.setAnalyticsEnabled(false);
		// init runs after each change of the setting, and each check opens a new about screen, so
		// the notice is read as set when that screen was created.
		AppInitializer.init();
		assertFalse(AnalyticsUtils.isEnabled());
		assertEquals(View.GONE, openAbout().findViewById(R.id.analytics_notice).getVisibility());

		MivorioApplication.setAnalyticsEnabled(true);
		AppInitializer.init();
		assertEquals(View.VISIBLE, openAbout().findViewById(R.id.analytics_notice).getVisibility());
	}

	@Test
	public void glideAppliesGlideConfiguration() {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// decodeFormat is a private Glide field looked up by name, so this test breaks if Glide
		// renames it.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
	}

	@Test
	public void preferencesFragmentOpensInAnActivityOfTheAppTheme() {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		MivorioPreferencesFragment fragment = new MivorioPreferencesFragment();
		// commitNow runs the transaction at once instead of queueing it, so the fragment is
		// already resumed when the asserts run.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		assertTrue(fragment.isResumed());
		assertTrue(fragment.getListView().isShown());
	}

	/** A view of a 200x100 drawable with the given adjust flags, ratios and target ancestor. */
	private static AspectRatioImageView imageView(String adjust, String widthRatio, String heightRatio, String target) {
		// targetView is passed as an id reference naming the ancestor whose size may cap the view;
		// adjust and the ratios go in as attribute strings.
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust)
						.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio)
						.addAttribute(R.attr.targetView, "@id/" + target).build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	private static String measure(View view, int width, int height) {
		// An exact width and an at-most height let the adjust flag decide which side follows the
		// drawable's 2:1 shape.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void aspectRatioImageViewFollowsItsFlags() {
		// The drawable is 2:1: width alone, given 300, gives a height of 150; height alone, at
		// most 100, gives a width of 200; both, given 300x300, give 300x150.
		assertEquals("300x150", measure(imageView("width", "1", "1", "toolbar"), 300, 1000));
		assertEquals("200x100", measure(imageView("height", "1", "1", "toolbar"), 300, 100));
		assertEquals("300x150", measure(imageView("width|height", "1", "1", "toolbar"), 300, 300));
	}

	@Test
	public void aspectRatioImageViewIsCappedByItsNamedAncestorOnly() {
		FrameLayout outer = new FrameLayout(RuntimeEnvironment.getApplication());
		outer.setId(R.id.toolbar);
		outer.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
		FrameLayout inner = new FrameLayout(RuntimeEnvironment.getApplication());
		outer.addView(inner);
		// capped sits in inner, whose parent outer carries the toolbar id, so finding the target
		// means walking past the first parent.
		AspectRatioImageView capped = imageView("width", "0.5", "1", "toolbar");
		inner.addView(capped);
		// 400 x 0.5 caps the width used for the ratio at 200, so the height is 100.
		assertEquals("300x100", measure(capped, 300, 1000));

		AspectRatioImageView ratiosAtOne = imageView("width", "1", "1", "toolbar");
		inner.addView(ratiosAtOne);
		// With both ratios at 1 the height still follows the full 300 width.
		assertEquals("300x150", measure(ratiosAtOne, 300, 1000));

		AspectRatioImageView otherTarget = imageView("width", "0.5", "1", "about_separator");
		inner.addView(otherTarget);
		// about_separator names no ancestor here, so no cap applies and the height is 300 / 2.
		assertEquals("300x150", measure(otherTarget, 300, 1000));

		// In a window the walk ends at the root view, whose parent is no View.
		AspectRatioImageView inWindow = imageView("width", "0.5", "1", "about_separator");
		// setContentView puts the view into an activity's window.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(inWindow);
		assertEquals("300x150", measure(inWindow, 300, 1000));
	}
}
