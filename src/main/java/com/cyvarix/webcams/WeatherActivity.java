/*
 * Shows a day-by-day weather forecast read from the static forecast. onResume rebuilds one table
 * row per WeatherDay with the date, temperatures, wind speed and a rotated wind arrow. For each
 * row whose date parses, it posts a message to imageHandler. The handler starts a thread that
 * downloads that day's icon and hands it back to the UI thread, which puts it in the row at the
 * same index. The static lock is held while the day is read and while the image is placed.
 */
package com.cyvarix.webcams;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.util.WindowHelper;

/**
 * Activity that displays weather forecasts.
 */
public class WeatherActivity extends AppCompatActivity {

	/**
	 * Read in onCreate for the title and in onResume for the rows. When it is null, the title is
	 * left as it is and the table stays empty.
	 */
	public static Webcam forecast = null;
	/**
	 * "c" selects Celsius and any other value Fahrenheit. Likewise windUnit "kmh" selects km/h and
	 * anything else mph.
	 */
	public static String tempUnit = "";
	public static String windUnit = "";

	private static final Object lock = new Object();

	/**
	 * Carries one downloaded icon, and the row index it belongs to, from the download thread to
	 * the UI thread.
	 */
	public class ImageResult {
		public Drawable image = null;
		public int position = 0;
	}

	TableLayout table;
	LinearLayout contentLayout;

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onClickLink(View v) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.worldweatheronline.com/")));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_weather);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		WindowHelper.hideStatusBar(this);

		contentLayout = findViewById(R.id.contentLinearLayout);

		table = findViewById(R.id.tableLayout);

		/* Add the world weather online link. */
		TextView linkTextView = findViewById(R.id.linkTextView);
		SpannableString spanString = new SpannableString("Powered by World Weather Online");
		// Index 11 is just past "Powered by ", so only the service name is underlined.
		spanString.setSpan(new UnderlineSpan(), 11, spanString.length(), 0);
		linkTextView.setText(spanString);

		/* Create the title. */
		if (forecast != null) {
			String name = "";
			// Builds "city, country", or just whichever part is present. With neither, the default
			// title stays.
			if (forecast.city != null && forecast.city.length() > 0) {
				name = forecast.city;
			}
			if (forecast.country != null && forecast.country.length() > 0) {
				if (name.length() > 0) name += ", ";
				name += forecast.country;
			}
			if (name.length() > 0) {
				setTitle(name);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		TypedValue tv = new TypedValue();
		// When the theme gives an action bar height, it becomes the top margin so the content
		// starts below the bar.
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			int marginTop = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
			ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
			layoutParams.setMargins(0, marginTop, 0, 0);
			contentLayout.setLayoutParams(layoutParams);
		}

		/* Clear the table view. */
		table.setEnabled(false);
		// Rows are removed first so each resume rebuilds the table instead of adding more rows.
		table.removeAllViews();
		table.setEnabled(true);

		if (forecast == null) return;

		/* Populate the table view. */
		for (int i=0; i<forecast.weatherDays.size(); i++) {

			WeatherDay day = forecast.weatherDays.get(i);

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ConstraintLayout tr = (ConstraintLayout) inflater.inflate(R.layout.weather_row, null);

			tr.setClickable(false);
			tr.setFocusable(false);
			
			// The tag records the day index, and the image callback compares it before setting an
			// icon.
			tr.setTag(new Integer(i));

			/* Set the day of the week and date. */
			TextView dayOfWeekTextView = tr.findViewById(R.id.dayOfWeekTextView);
			TextView dateTextView = tr.findViewById(R.id.dateTextView);
			try {
				// A date that fails to parse leaves both date labels empty. The exception also
				// skips the icon request below.
				Date d = new SimpleDateFormat("yyyy-MM-dd").parse(day.date);

				SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
				String dayOfWeek = sdf.format(d);
				// Only the first letter is raised, so a weekday name that comes out in lower case
				// starts with a capital.
				dayOfWeekTextView.setText(Character.toUpperCase(dayOfWeek.charAt(0)) + dayOfWeek.substring(1));

				sdf = new SimpleDateFormat("d MMMM yyyy");
				dateTextView.setText(sdf.format(d));

				// The message is handled later on the main looper, after this loop has added the
				// row, so the row exists by then.
				Message msg = Message.obtain();
				msg.obj = new Integer(i);
				msg.setTarget(imageHandler);
				msg.sendToTarget();
			}
			catch(Exception e) {
				Log.e("___WeatherActivity", "Exception", e);
			}

			/* Set the temperature. */
			TextView minTextView = tr.findViewById(R.id.minTempTextView);
			// With tempUnit "f", a minimum of 20 prints as 68 through celsiusToFahrenheit. The
			// Celsius text has no space before the unit, while the Fahrenheit text has one.
			if (tempUnit.equals("c"))
				minTextView.setText(day.tempMin + "" + getResources().getString(R.string.weather_temperature_celsius_units));
			else
				minTextView.setText(celsiusToFahrenheit(day.tempMin) + " " + getResources().getString(R.string.weather_temperature_fahrenheit_units));

			TextView maxTextView = tr.findViewById(R.id.maxTempTextView);
			if (tempUnit.equals("c"))
				maxTextView.setText(day.tempMax + "" + getResources().getString(R.string.weather_temperature_celsius_units));
			else
				maxTextView.setText(celsiusToFahrenheit(day.tempMax) + " " + getResources().getString(R.string.weather_temperature_fahrenheit_units));

			/* Set the wind speed. */
			TextView wsTextView = tr.findViewById(R.id.windSpeedTextView);

			// In mph, 50 km/h divided by 1.609344 is about 31.07, which is floored to 31.
			if (windUnit.equals("kmh"))
				wsTextView.setText(day.windSpeed + "" + getResources().getString(R.string.weather_wind_speed_kmh_units));
			else
				wsTextView.setText((int)Math.floor(day.windSpeed / 1.609344f) + "" + getResources().getString(R.string.weather_wind_speed_mph_units));

			/* Set the wind direction. */
			ImageView windDirectionImageView = tr.findViewById(R.id.windDirectionImageView);

			// Rotates the arrow about its centre by windDirection degrees. Zero duration with
			// fill-after just leaves it turned.
			RotateAnimation rotate = new RotateAnimation(0, day.windDirection, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setInterpolator(new DecelerateInterpolator());
			rotate.setRepeatCount(0);
			rotate.setDuration(0);
			rotate.setFillAfter(true);
			windDirectionImageView.startAnimation(rotate);

			/* Add the row to the table view. */
			table.addView(tr);
		}
	}

	/**
	 * Runs on the main looper, and each message's obj is the Integer row index.
	 */
	public final Handler imageHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			final int position = ((Integer)message.obj).intValue();

			if (forecast == null) return;

			/* Asynchronously fetch the image. */
			synchronized (lock) {
				final WeatherDay day = forecast.weatherDays.get(position);
				if (day == null) return;
				// A day without an icon URL stops here, and its row gets no image.
				if (day.icon == null || day.icon.length() <= 0) return;

				// The download runs off the main thread, where Android does not allow network
				// access.
				Thread thread = new Thread() {
					public void run() {
						final ImageResult result = new ImageResult();

						try {
							result.position = position;
							URL url = new URL(day.icon);
							// The content is cast to a stream, and try-with-resources closes it
							// after the drawable is built.
							try (InputStream content = (InputStream) url.getContent()) {
								result.image = Drawable.createFromStream(content, null);
							}
						} catch (Exception e) {
							Log.e("___WeatherActivity", "LoadImageFromWebOperations", e);
							// On failure the image stays null. The UI step below still sets that
							// null drawable and makes the view visible.
							result.image = null;
						}

						runOnUiThread(new Runnable() {
							public void run() {
								synchronized (lock) {
									// getChildAt returns null for an index past the current rows,
									// for example after the table was rebuilt shorter.
									ConstraintLayout layout = (ConstraintLayout) table.getChildAt(result.position);
									if (layout == null) return;
									// The tag check makes sure the image goes to the row built for
									// that day.
									int pos = (Integer) layout.getTag();
									if (pos == result.position) {
										ImageView imageView = layout.findViewById(R.id.imageView);
										imageView.setImageDrawable(result.image);
										imageView.setVisibility(View.VISIBLE);
										result.image = null;
									}
								}
							}
						});
					}
				};
				thread.start();
			}
		}
	};

	public static int celsiusToFahrenheit(float celsiusValue) {
		// 20 gives 68 and -40 gives -40. Math.round on a float returns an int.
		return Math.round(((celsiusValue * 9) / 5) + 32);
	}
}
