package com.mivorio.dev638528.app990875;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	@Test
	public void aboutScreenFillsEveryField() {
		MivorioAboutActivity about = Robolectric.buildActivity(MivorioAboutActivity.class).setup().get();
		assertEquals("About Mivorio", about.getSupportActionBar().getTitle().toString());
		assertEquals("Version 5.1.2", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
		assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());
	}
}
