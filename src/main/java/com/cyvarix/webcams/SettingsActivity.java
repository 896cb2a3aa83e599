/*
 * Stores the weather unit choices in the app's private preferences and shows them as two radio
 * groups. The static getters read the stored values with "c" and "kmh" as defaults. Each change
 * writes both WeatherActivity's static field and the preference, so the two stay in step.
 */
package com.cyvarix.webcams;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Chooses the units of the weather screens: temperature "c" or "f", wind speed "kmh" or "mph".
 * Both are kept in the app's preferences file, AppSettings.packageName.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Every getter and listener goes through this one file, keyed by AppSettings.packageName.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(AppSettings.packageName, Context.MODE_PRIVATE);
    }

    public static String getTempUnit(Context context) {
        // With nothing stored, the answer is "c". Any stored value other than "c" selects
        // Fahrenheit in onCreate.
        return prefs(context).getString("temp_unit", "c");
    }

    public static String getWindUnit(Context context) {
        return prefs(context).getString("wind_unit", "kmh");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_settings);

        RadioGroup tempGroup = findViewById(R.id.tempUnitRadioGroup);
        // check runs before the listener is attached, so restoring the saved choice does not write
        // it back.
        tempGroup.check(getTempUnit(this).equals("c") ? R.id.celsiusRadioButton : R.id.fahrenheitRadioButton);
        tempGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                WeatherActivity.tempUnit = checkedId == R.id.celsiusRadioButton ? "c" : "f";
                // apply saves asynchronously. The static field already holds the new unit before
                // the write finishes.
                prefs(SettingsActivity.this).edit().putString("temp_unit", WeatherActivity.tempUnit).apply();
            }
        });

        RadioGroup windGroup = findViewById(R.id.windUnitRadioGroup);
        // As with temperature, any stored value other than "kmh" shows mph.
        windGroup.check(getWindUnit(this).equals("kmh") ? R.id.kmhRadioButton : R.id.mphRadioButton);
        windGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                WeatherActivity.windUnit = checkedId == R.id.kmhRadioButton ? "kmh" : "mph";
                prefs(SettingsActivity.this).edit().putString("wind_unit", WeatherActivity.windUnit).apply();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
