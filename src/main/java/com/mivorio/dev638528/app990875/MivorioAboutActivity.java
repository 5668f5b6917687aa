package com.mivorio.dev638528.app990875;

import android.content.ActivityNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

public class MivorioAboutActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists only from API 21, and the status bar color only takes effect
        // while FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }

        // The layout must be set before any findViewById call, or every lookup below returns null.
        setContentView(R.layout.about_layout);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        // A missing toolbar is only logged. The null check on the action bar below then lets setup
        // continue without one.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("MivorioAboutActivity", "Could not find toolbar in layout.");
        }

        final ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.show();
            bar.setDisplayShowCustomEnabled(false);
            // The up button sends android.R.id.home, which onOptionsItemSelected turns into
            // finish().
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
            bar.setTitle(this.getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        final TextView versionText = (TextView) findViewById(R.id.app_version);
        if (versionText != null) {
            // The version name from VersionUtils is inserted into an HTML-formatted resource
            // string and parsed with Html.fromHtml, so tags in the resource render as styling.
            versionText.setText(Html.fromHtml(this.getString(R.string.about_dialog_app_version,
                    VersionUtils.getVersionName(this))));
        }

        final TextView developerNameText = (TextView)findViewById(R.id.app_developer);
        if (developerNameText != null) {
            // LinkMovementMethod is what makes the anchor in the parsed HTML respond to taps.
            // Without it the link only renders as text.
            developerNameText.setMovementMethod(LinkMovementMethod.getInstance());
            developerNameText.setText(Html.fromHtml(this.getString(R.string.about_dialog_developed_by,
                    "<b><a href=\"https://developer.example/profiles/sampledev\">sampledev</a></b>")));
            developerNameText.setVisibility(View.VISIBLE);
        }

        final TextView buildVersionText = (TextView)findViewById(R.id.build_version);
        if (buildVersionText != null) {
            // The build version shown is a fixed literal in code, not read from the package.
            buildVersionText.setText(getString(R.string.about_dialog_build_version,
                    "5.1.2/476"));
        }

        final TextView copyrightText = (TextView)findViewById(R.id.copyright);
        if (copyrightText != null) {
            copyrightText.setText(getString(R.string.about_dialog_copyright, "2019"));
        }

        final View analyticsView = findViewById(R.id.analytics_notice);
        if (analyticsView != null) {
            // GONE removes the notice from the layout entirely, so no empty space is left when
            // analytics is off.
            analyticsView.setVisibility(AnalyticsUtils.isEnabled() ? View.VISIBLE : View.GONE);
        }

        // One listener serves both the logo and the banner. An ActivityNotFoundException from
        // opening the page becomes a short error toast instead of a crash.
        final View.OnClickListener viewListener = new View.OnClickListener() {
            @Override public void onClick(View view) {
                try {
                    UrlUtils.openUrl(view.getContext(),
                            "http://www.mivorio.com/?utm_source=about&utm_medium=app&utm_campaign=mivorio_app");
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(view.getContext(),
                            R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                }
            }
        };

        final View separatorView = findViewById(R.id.about_separator);
        if (separatorView != null) {
            separatorView.setVisibility(View.VISIBLE);
        }

        final TextView mivorioBlurb = (TextView)findViewById(R.id.about_mivorio);
        if (mivorioBlurb != null) {
            mivorioBlurb.setMovementMethod(LinkMovementMethod.getInstance());
            mivorioBlurb.setText(Html.fromHtml(this.getString(R.string.about_dialog_mivorio_blurb,
                    "<b><a href=\"https://developer.example/profiles/sampledev\">Mivorio</a></b>")));
        }

        final View mivorioLogo = findViewById(R.id.mivorio_logo);
        if (mivorioLogo != null) {
            mivorioLogo.setOnClickListener(viewListener);
        }

        final View mivorioBanner = findViewById(R.id.mivorio_banner);
        if (mivorioBanner != null) {
            mivorioBanner.setOnClickListener(viewListener);
        }

        final TextView customText = (TextView)findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }
    }

    /**
     * Home finishes the activity, but the result of super.onOptionsItemSelected is still returned
     * for every item, including home.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
