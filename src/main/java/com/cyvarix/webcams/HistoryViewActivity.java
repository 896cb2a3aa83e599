/*
 * Shows one history image full screen, picked by the static currentIndex into
 * HistoryActivity.historyEntries, with a next action that wraps to the first entry. If the chosen
 * entry's image has not arrived yet, showCurrentEntry shows a spinner and starts a Timer. Each
 * second its RefreshTimerTask hands a RefreshRunnable to the UI thread to check the entry again.
 * The banner ad follows the same pause, resume and destroy pattern as the grid screen.
 */
package com.cyvarix.webcams;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import app.util.WindowHelper;

import com.google.android.gms.ads.LoadAdError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;

public class HistoryViewActivity extends androidx.appcompat.app.AppCompatActivity
{
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{

		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{

		}
	}

	ProgressBar progressBar;

	ImageView imageView;
	Timer timer;
	/**
	 * The grid sets this before starting the screen. The initializer runs only once, when the
	 * class first loads, and the timer task compares against this value to notice that the viewer
	 * has moved on.
	 */
	static int currentIndex = HistoryActivity.historyEntries.size() - 1;
	LinearLayout adsLayout;
	com.google.android.gms.ads.AdView adView;

	/**
	 * Same banner logic as the grid screen: resume an existing banner, or build and request one
	 * when shouldShowAd returns false.
	 */
	private void refreshAdView(boolean loadAd)
	{
		if (!loadAd && adView != null)
		{
			adsLayout.removeView(adView);
			adView.destroy();
			adView = null;
		}

		if (adView == null)
		{
			if (!RewardedAdsHelper.shouldShowAd(this))
			{
				adView = new com.google.android.gms.ads.AdView(this);

				adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
				adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
				adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				adView.setAdListener(new com.google.android.gms.ads.AdListener()
				{
					@Override
					public void onAdClosed()
					{
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError)
					{
					}

					@Override
					public void onAdOpened()
					{
					}

					@Override
					public void onAdLoaded()
					{
					}

					@Override
					public void onAdClicked()
					{
					}
				});

				adsLayout.addView(adView);

				com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
				adView.loadAd(adRequest);
			}
		}
		else
		{
			adView.resume();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_history_view);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		WindowHelper.hideStatusBar(this);

		setTitle("");

		imageView = findViewById(R.id.imageView);
		// Stays hidden until showCurrentEntry has a drawable for the current entry.
		imageView.setVisibility(View.GONE);

		progressBar = findViewById(R.id.progressBar);

		SimpleDateFormat sf = new SimpleDateFormat("hh");
		sf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Integer.parseInt(sf.format(new Date().getTime()));

		adsLayout = findViewById(R.id.adsLinearLayout);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Runs on every focus change, not only the first, so each regain of focus redraws the
		// entry; a new poll timer replaces the one before.
		showCurrentEntry();
	}

	/**
	 * Titles the screen with the entry's age, for example "5 " plus the suffix, then either shows
	 * the image or starts polling. currentIndex must be a valid index into the shared list.
	 */
	void showCurrentEntry()
	{
		setTitle(HistoryActivity.historyEntries.get(currentIndex).hoursAgo + " " + getResources().getString(R.string.history_hours_ago));

		if (HistoryActivity.historyEntries.get(currentIndex).image != null)
		{
			imageView.setImageDrawable(HistoryActivity.historyEntries.get(currentIndex).image);
			imageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
		else
		{
			imageView.setImageDrawable(null);
			imageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);

			// Poll until the image for this entry has been loaded
			if (timer != null) timer.cancel();
			// Polling starts after 1000 ms and repeats every 1000 ms. The task receives this timer
			// so it can cancel it once the image shows or the index moves.
			timer = new Timer();

			timer.schedule(new RefreshTimerTask(this, timer), 1000, 1000);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.history_view, menu);
		return true;
	}

	@Override
	public void onDestroy()
	{
		if (adView != null)
		{
			adsLayout.removeView(adView);
			adView.destroy();
			adView = null;
		}
		// Stops any poll still running for this activity.
		if (timer != null) timer.cancel();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case R.id.action_next:

				// Steps forward and wraps: with 5 entries, index 4 becomes 5, which exceeds 4, so
				// it returns to 0.
				currentIndex++;
				if(currentIndex > HistoryActivity.historyEntries.size() - 1)
				{
					currentIndex = 0;
				}
				showCurrentEntry();

				return true;

			case android.R.id.home:
				onBackPressed();
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if(adView != null)
		{
			adView.pause();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		refreshAdView(true);
	}
}
