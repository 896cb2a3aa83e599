/*
 * Builds and shows a grid of hourly snapshots for one camera, found by the "camera_id" extra in
 * the shared camera map. onCreate walks back through the past UTC hours and turns each non-empty
 * hourly URL of that camera into an entry in the static historyEntries list, newest first. It then
 * starts one thread per entry to download its image, and each thread hands its result back on the
 * UI thread and refreshes the grid. Tapping a loaded cell stores its position in
 * HistoryViewActivity.currentIndex and opens that screen, which reads the same static list. A
 * banner ad is built or resumed in onResume and torn down in onDestroy.
 */
package com.cyvarix.webcams;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.WindowHelper;

import com.google.android.gms.ads.LoadAdError;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class HistoryActivity extends androidx.appcompat.app.AppCompatActivity
{
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Keeps the column count in line with onCreate: 3 in landscape, 2 in portrait. Any other
		// orientation keeps the current count, and gridView must already be assigned by onCreate.
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			gridView.setNumColumns(3);
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			gridView.setNumColumns(2);
		}
	}

	ProgressBar progressBar;
	/**
	 * Stays -1 only when the starting intent has no extras at all, and then no entries are built
	 * and the grid stays empty.
	 */
	Long cameraId = -1L;
	LinearLayout adsLayout;
	com.google.android.gms.ads.AdView adView;
	GridView gridView;
	HistoryGridAdapter gridAdapter;
	/**
	 * Static so HistoryViewActivity and the refresh classes can read the same entries by index.
	 * onCreate clears and refills it each time this screen is created, and the grid adapter holds
	 * this very list instance.
	 */
	public static List<HistoryEntry> historyEntries = new ArrayList<HistoryEntry>();

	/**
	 * One hourly snapshot: url comes from the camera and hoursAgo is counted from the current UTC
	 * hour. loading is set while a download thread owns the entry, and image stays null until a
	 * download succeeds.
	 */
	public class HistoryEntry
	{
		public String url = null;
		public int hoursAgo = 0;
		public boolean loading = false;
		public Drawable image = null;
	}

	/**
	 * Carries a download's outcome from the worker thread to the UI-thread callback; image stays
	 * null when the download throws.
	 */
	public class ImageLoadResult
	{
		public Drawable image = null;
		public int index = 0;
	}

	/**
	 * Binds each entry to a recycled cell and reads the list on every call, so
	 * notifyDataSetChanged after a download shows the new image without rebuilding the adapter.
	 */
	private class HistoryGridAdapter extends BaseAdapter
	{
		List<HistoryEntry> entries;
		Context context;

		public HistoryGridAdapter(HistoryActivity context, List<HistoryEntry> entries)
		{
			super();
			this.entries = entries;
			this.context = context;
		}

		@Override
		public int getCount()
		{
			return entries.size();
		}

		@Override
		public Object getItem(int i)
		{
			// Returns the position itself rather than the entry; the entry is always fetched from
			// the list by that index.
			return i;
		}

		@Override
		public long getItemId(int i)
		{
			return i;
		}

		public class GridItemHolder
		{
			TextView hoursAgoText;
			ImageView image;
			ProgressBar progressBar;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			GridItemHolder holder;

			// Inflates a cell only when no recycled view is offered, and caches its three child
			// views in a holder through setTag so reused cells skip findViewById.
			if (convertView == null)
			{
				holder = new GridItemHolder();

				convertView = LayoutInflater.from(context).inflate(R.layout.history_grid_item, null);

				holder.hoursAgoText = convertView.findViewById(R.id.textViewLike);
				holder.image = convertView.findViewById(R.id.imageView);
				holder.progressBar = convertView.findViewById(R.id.progressBar);

				convertView.setTag(holder);
			}
			else
			{
				holder = (GridItemHolder) convertView.getTag();
			}

			// The listener is replaced on every bind, so a recycled cell opens its current
			// position and not the one it was first built for. Taps on cells whose image is still
			// null are ignored, so the detail screen always starts on a loaded entry.
			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					HistoryEntry entry = entries.get(position);
					if(entry.image != null)
					{
						Intent i = new Intent(context, HistoryViewActivity.class);
						HistoryViewActivity.currentIndex = position;
						context.startActivity(i);
					}
				}
			});

			// For an entry three hours old the label reads "3 " followed by the localized suffix.
			holder.hoursAgoText.setText(entries.get(position).hoursAgo + " " + context.getResources().getString(R.string.history_hours_ago));

			// A null image means the download is pending or has failed. The cell then clears any
			// drawable left over from recycling and shows its spinner, and after a failure it
			// stays that way until onCreate runs again.
			if (entries.get(position).image != null)
			{
				holder.image.setImageDrawable(entries.get(position).image);
				holder.progressBar.setVisibility(View.GONE);
			}
			else
			{
				holder.image.setImageDrawable(null);
				holder.progressBar.setVisibility(View.VISIBLE);
			}

			return convertView;
		}
	}

	/**
	 * With loadAd false, an existing banner is first removed and destroyed, which forces a new
	 * one; with true, an existing banner is only resumed. A new banner is built only when
	 * RewardedAdsHelper.shouldShowAd returns false; it is added to adsLayout and given a fresh
	 * request. adsLayout is set at the end of onCreate, so this must run after that, as onResume
	 * does.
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
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_history);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		WindowHelper.hideStatusBar(this);

		// Bundle.getLong returns 0 when the key is absent, so extras without "camera_id" select
		// camera 0, not -1.
		Bundle b = this.getIntent().getExtras();
		if (b != null)
		{
			cameraId = b.getLong("camera_id");
		}

		progressBar = findViewById(R.id.progressBarPreloader);
		progressBar.setVisibility(View.VISIBLE);

		// Clearing first keeps entries of an earlier camera out of the grid; threads still running
		// for those old entries write only into their own entry objects.
		historyEntries.clear();

		// Every read of AppSettings.itemsList and AppSettings.itemsMap below happens while holding
		// AppSettings.itemsLock.
		synchronized (AppSettings.itemsLock)
		{
			// An empty camera list or the -1 default skips the build entirely, leaving an empty
			// grid.
			if (AppSettings.itemsList.size() > 0)
			{
				if (cameraId != -1)
				{
					Webcam cam = AppSettings.itemsMap.get(cameraId);

					// Only the UTC hour of day is needed. "HH" gives 00 to 23, so parseInt yields
					// 0..23, for example 14 at 14:30 UTC.
					SimpleDateFormat sf = new SimpleDateFormat("HH");
					sf.setTimeZone(TimeZone.getTimeZone("UTC"));

					int hours = Integer.parseInt(sf.format(new Date().getTime()));

					// Starts one hour before now and wraps 0 to 23, so the slot for the current
					// hour is never added.
					int curHours = hours;
					curHours--;
					if (curHours < 0) curHours = 23;

					int offsetHours = 0;

					// Walk backwards through the hourly slots, newest first
					while (curHours != hours && offsetHours <= 24)
					{
						// Trace with hours = 14: the passes visit slots 13, 12, …, 0, 23, …, 15
						// with offsetHours 1 to 23. Then curHours reaches 14 and the curHours test
						// ends the loop, so at most 23 entries are added, newest first.
						offsetHours++;

						// Each block adds an entry only for the slot equal to curHours and skips
						// empty URLs, so a camera with gaps gives fewer cells. hoursAgo still
						// counts the skipped hours: if slot 12 is empty at hour 14, slot 11 gets
						// hoursAgo 3.
						if (cam.historyUrl0.length() > 0 && curHours == 0)
						{
							HistoryEntry entry = new HistoryEntry();
							entry.url = cam.historyUrl0;
							entry.hoursAgo = offsetHours;
							historyEntries.add(entry);
						}

						if (cam.historyUrl1.length() > 0 && curHours == 1)
						{
							HistoryEntry entry = new HistoryEntry();
							entry.url = cam.historyUrl1;
							entry.hoursAgo = offsetHours;
							historyEntries.add(entry);
						}

						if (cam.historyUrl2.length() > 0 && curHours == 2)
						{
							HistoryEntry entry = new HistoryEntry();
							entry.url = cam.historyUrl2;
							entry.hoursAgo = offsetHours;
							historyEntries.add(entry);
						}

						if (cam.historyUrl3.length() > 0 && curHours == 3)
						{
							HistoryEntry entry = new HistoryEntry();
							entry.url = cam.historyUrl3;
							entry.hoursAgo = offsetHours;
							historyEntries.add(entry);
						}

						if (cam.historyUrl4.length() > 0 && curHours == 4)
						{
							HistoryEntry entry = new HistoryEntry();
							entry.url = cam.historyUrl4;
							entry.hoursAgo = offsetHours;
							historyEntries.add(entry);
						}

						if (cam.historyUrl5.length() > 0 && curHours == 5)
						{
							HistoryEntry entry = new HistoryEntry();
							entry.url = cam.historyUrl5;
							entry.hoursAgo = offsetHours;
							historyEntries.add(entry);
						}

						if (cam.historyUrl6.length() > 0 && curHours == 6)
						{
							HistoryEntry entry = new HistoryEntry();
							entry.url = cam.historyUrl6;
							entry.hoursAgo = offsetHours;
							historyEntries.add(entry);
						}

						if (cam.historyUrl7.length() > 0 && curHours == 7)
						{
							HistoryEntry entry = new HistoryEntry();
							entry.url = cam.historyUrl7;
							entry.hoursAgo = offsetHours;
							historyEntries.add(entry);
						}

						if (cam.historyUrl8.length() > 0 && curHours == 8)
						{
							HistoryEntry entry = new HistoryEntry();
							entry.url = cam.historyUrl8;
							entry.hoursAgo = offsetHours;
							historyEntries.add(entry);
						}

						if (cam.historyUrl9.length() > 0 && curHours == 9)
						{
							HistoryEntry entry = new HistoryEntry();
							entry.url = cam.historyUrl9;
							entry.hoursAgo = offsetHours;
							historyEntries.add(entry);
						}

						if (cam.historyUrl10.length() > 0 && curHours == 10)
						{
							HistoryEntry entry = new HistoryEntry();
							entry.url = cam.historyUrl10;
							entry.hoursAgo = offsetHours;
							historyEntries.add(entry);
						}

						if (cam.historyUrl11.length() > 0 && curHours == 11)
						{
							HistoryEntry entry = new HistoryEntry();
							entry.url = cam.historyUrl11;
							entry.hoursAgo = offsetHours;
							historyEntries.add(entry);
						}

						if (cam.historyUrl12.length() > 0 && curHours == 12)
						{
							HistoryEntry entry = new HistoryEntry();
							entry.url = cam.historyUrl12;
							entry.hoursAgo = offsetHours;
							historyEntries.add(entry);
						}

						if (cam.historyUrl13.length() > 0 && curHours == 13)
						{
							HistoryEntry entry = new HistoryEntry();
							entry.url = cam.historyUrl13;
							entry.hoursAgo = offsetHours;
							historyEntries.add(entry);
						}

						if (cam.historyUrl14.length() > 0 && curHours == 14)
						{
							HistoryEntry entry = new HistoryEntry();
							entry.url = cam.historyUrl14;
							entry.hoursAgo = offsetHours;
							historyEntries.add(entry);
						}

						if (cam.historyUrl15.length() > 0 && curHours == 15)
						{
							HistoryEntry entry = new HistoryEntry();
							entry.url = cam.historyUrl15;
							entry.hoursAgo = offsetHours;
							historyEntries.add(entry);
						}

						if (cam.historyUrl16.length() > 0 && curHours == 16)
						{
							HistoryEntry entry = new HistoryEntry();
							entry.url = cam.historyUrl16;
							entry.hoursAgo = offsetHours;
							historyEntries.add(entry);
						}

						if (cam.historyUrl17.length() > 0 && curHours == 17)
						{
							HistoryEntry entry = new HistoryEntry();
							entry.url = cam.historyUrl17;
							entry.hoursAgo = offsetHours;
							historyEntries.add(entry);
						}

						if (cam.historyUrl18.length() > 0 && curHours == 18)
						{
							HistoryEntry entry = new HistoryEntry();
							entry.url = cam.historyUrl18;
							entry.hoursAgo = offsetHours;
							historyEntries.add(entry);
						}

						if (cam.historyUrl19.length() > 0 && curHours == 19)
						{
							HistoryEntry entry = new HistoryEntry();
							entry.url = cam.historyUrl19;
							entry.hoursAgo = offsetHours;
							historyEntries.add(entry);
						}

						if (cam.historyUrl20.length() > 0 && curHours == 20)
						{
							HistoryEntry entry = new HistoryEntry();
							entry.url = cam.historyUrl20;
							entry.hoursAgo = offsetHours;
							historyEntries.add(entry);
						}

						if (cam.historyUrl21.length() > 0 && curHours == 21)
						{
							HistoryEntry entry = new HistoryEntry();
							entry.url = cam.historyUrl21;
							entry.hoursAgo = offsetHours;
							historyEntries.add(entry);
						}

						if (cam.historyUrl22.length() > 0 && curHours == 22)
						{
							HistoryEntry entry = new HistoryEntry();
							entry.url = cam.historyUrl22;
							entry.hoursAgo = offsetHours;
							historyEntries.add(entry);
						}

						if (cam.historyUrl23.length() > 0 && curHours == 23)
						{
							HistoryEntry entry = new HistoryEntry();
							entry.url = cam.historyUrl23;
							entry.hoursAgo = offsetHours;
							historyEntries.add(entry);
						}

						// Steps to the previous hour, wrapping 0 back to 23.
						curHours--;
						if (curHours < 0) curHours = 23;
					}
				}
			}
		}

		gridView = findViewById(R.id.gridView);

		// Sets the first column count from the current orientation, using the same 3-or-2 rule
		// that onConfigurationChanged applies later.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			gridView.setNumColumns(3);
		}
		else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			gridView.setNumColumns(2);
		}

		// The adapter keeps a reference to the static list itself, so later notifyDataSetChanged
		// calls pick up images written into its entries.
		gridAdapter = new HistoryGridAdapter(this, historyEntries);
		gridView.setAdapter(gridAdapter);

		for (int x = 0; x < historyEntries.size(); x++)
		{
			final HistoryEntry entry = historyEntries.get(x);

			// Every freshly built entry passes this check, so each one gets its own thread.
			// loading is set on the UI thread before the thread starts, so a second pass over the
			// list would not start another download for the same entry.
			if (!entry.loading && entry.image == null)
			{
				entry.loading = true;

				final int position = x;

				// A plain thread per entry fetches its URL with URL.getContent and decodes the
				// stream into a Drawable, so up to 23 downloads can run at once.
				new Thread()
				{
					public void run()
					{
						final HistoryActivity.ImageLoadResult result = new HistoryActivity.ImageLoadResult();

						try
						{
							// The UI-thread callback writes to this entry itself, not to the index,
							// since a later screen may have refilled the static list meanwhile.
							result.index = position;

							URL url = new URL(entry.url);
							try (InputStream content = (InputStream) url.getContent())
							{
								result.image = Drawable.createFromStream(content, "src name");
							}
						}
						catch (OutOfMemoryError e)
						{
							Log.e("___HistoryActivity", "OutOfMemoryError " , e);
						}
						catch (Exception e)
						{
							Log.e("___HistoryActivity", "LoadImageFromWebOperations" , e);
						}

						// The entry is written only on the UI thread, so the adapter never sees it
						// change during a bind. loading is cleared even when the download failed.
						HistoryActivity.this.runOnUiThread(new Runnable()
						{
							public void run()
							{
								entry.image = result.image;
								entry.loading = false;

								// Redraws the grid so the cell swaps its spinner for the image.
								gridAdapter.notifyDataSetChanged();
							}
						});
					}
				}.start();
			}
		}

		// The preloader is hidden as soon as the threads have started, not when the downloads
		// finish; each cell shows its own spinner instead.
		progressBar.setVisibility(View.GONE);

		// Looked up last; refreshAdView, which onResume calls after onCreate, depends on it.
		adsLayout = findViewById(R.id.adsLinearLayout);
	}

	@Override
	public void onDestroy()
	{
		// Removes the banner from its layout and destroys it before the activity goes.
		if (adView != null)
		{
			adsLayout.removeView(adView);
			adView.destroy();
			adView = null;
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up button runs the back action and then finish, returning to the previous
			// screen.
			onBackPressed();
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Pauses the banner while the screen is hidden; onResume resumes it through refreshAdView.
		if(adView != null)
		{
			adView.pause();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Passing true resumes an existing banner; the first resume after onCreate builds one
		// instead.
		refreshAdView(true);
	}
}
