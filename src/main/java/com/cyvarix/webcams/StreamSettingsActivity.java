/*
 * Screen for the streaming settings: port, login, flash and which camera to use. Taps on the rows
 * reach onClick, which either opens a dialog or toggles the flash. Port and login are written both
 * to the preferences file named by AppSettings.packageName and to StreamServer's static fields.
 * Flash and camera only change static fields of StreamActivity. onResume redraws the flash and
 * camera labels from those fields, so the views found in onCreate must be set before it runs.
 */
package com.cyvarix.webcams;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Camera.CameraInfo;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.WindowHelper;

/**
 * Activity class that lets the user edit the preferences.
 */
public class StreamSettingsActivity extends AppCompatActivity implements View.OnClickListener
{
	/**
	 * The flash row is shown or hidden in onResume, depending on whether StreamActivity reports a
	 * flash.
	 */
	LinearLayout flashLayout;
	TextView flashValue;
	TextView cameraValue;

	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// A label and its row share a case, so a tap on either opens the same dialog.
		switch (v.getId()) {
			case R.id.textViewPort:
			case R.id.linearLayoutPort: {
				AlertDialog.Builder alertDialog;

				alertDialog = new AlertDialog.Builder(this);

				alertDialog.setTitle(R.string.dialog_port_title);

				final EditText portField = new EditText(this);
				portField.setMaxLines(1);
				// The numeric keyboard limits input to digits. An empty field, or one too long for
				// an int, still reaches parseInt and throws.
				portField.setInputType(InputType.TYPE_CLASS_NUMBER);
				portField.setText("" + StreamServer.port);
				alertDialog.setView(portField);

				alertDialog.setPositiveButton(R.string.dialog_port_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							int port = Integer.parseInt(portField.getText().toString());
							// Values outside 1 to 65535 close the dialog without changing or
							// saving anything. For example, 0 or 70000 are dropped and 8080 is
							// kept.
							if (port < 1 || port > 65535) return;
							StreamServer.port = port;
						} catch (NumberFormatException e) {
							/* Keep the current port if the input is empty or out of range. */
							return;
						}
						// The file name comes from AppSettings.packageName at the time OK is
						// pressed.
						SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppSettings.packageName, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						// The port is stored under "port", and commit writes it synchronously
						// before the label is updated.
						editor.putInt("port", StreamServer.port);
						editor.commit();
						TextView textView = findViewById(R.id.textViewPort);
						textView.setText("" + StreamServer.port);
					}
				});

				alertDialog.setNegativeButton(R.string.dialog_port_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				alertDialog.show();
				break;
			}
			case R.id.linearLayoutAuth: {
				AlertDialog.Builder builder;

				builder = new AlertDialog.Builder(this);

				builder.setTitle(R.string.dialog_auth_title);

				LayoutInflater inflater = LayoutInflater.from(this);
				// The layout is inflated with a null parent because the dialog supplies its own
				// container.
				View dialogView = inflater.inflate(R.layout.auth_dialog, null);
				final EditText usernameField = dialogView.findViewById(R.id.editTextUsername);
				// The fields start with the current values, so pressing OK without edits keeps
				// them.
				usernameField.setText(StreamServer.username);
				final EditText passwordField = dialogView.findViewById(R.id.editTextPassword);
				passwordField.setText(StreamServer.password);
				builder.setView(dialogView);

				builder.setPositiveButton(R.string.dialog_auth_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppSettings.packageName, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						// The static fields and the preferences are set from the same text, so the
						// two stay in step.
						StreamServer.username = usernameField.getText().toString();
						editor.putString("username", StreamServer.username);
						StreamServer.password = passwordField.getText().toString();
						editor.putString("password", StreamServer.password);
						editor.commit();
					}
				});

				// Reset removes both keys from the file and sets the static fields to empty
				// strings.
				builder.setNeutralButton(R.string.dialog_auth_reset, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppSettings.packageName, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.remove("username");
						StreamServer.username = "";
						editor.remove("password");
						StreamServer.password = "";
						editor.commit();
					}
				});

				builder.setNegativeButton(R.string.dialog_auth_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				builder.show();
				break;
			}
			case R.id.textViewFlashValue:
			case R.id.linearLayoutFlash: {
				// Without a flash the tap does nothing. Otherwise it flips StreamActivity.flashOn
				// and the label to match, and nothing is saved to preferences.
				if (StreamActivity.flashAvailable) {
					if (StreamActivity.flashOn) {
						flashValue.setText(getApplicationContext().getString(R.string.title_settings_flash_off));
						StreamActivity.flashOn = false;
					} else {
						flashValue.setText(getApplicationContext().getString(R.string.title_settings_flash_on));
						StreamActivity.flashOn = true;
					}
				}
				break;
			}
			case R.id.textViewCameraValue:
			case R.id.linearLayoutCamera: {
				AlertDialog.Builder builder;

				builder = new AlertDialog.Builder(this);

				builder.setTitle(R.string.title_settings_camera);

				LayoutInflater inflater = LayoutInflater.from(this);
				View dialogView = inflater.inflate(R.layout.camera_dialog, null);
				final RadioButton backButton = dialogView.findViewById(R.id.radioBack);
				final RadioButton frontButton = dialogView.findViewById(R.id.radioFront);
				// Any index other than the back camera checks the front button.
				if (StreamActivity.cameraIndex == CameraInfo.CAMERA_FACING_BACK) {
					backButton.setChecked(true);
				}
				else {
					frontButton.setChecked(true);
				}
				builder.setView(dialogView);

				// The camera dialog reuses the port dialog's OK text and has no cancel button.
				// Closing it any other way leaves cameraIndex unchanged.
				builder.setPositiveButton(R.string.dialog_port_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The choice is kept only in StreamActivity.cameraIndex and the shown
						// label.
						if (backButton.isChecked()) {
							StreamActivity.cameraIndex = CameraInfo.CAMERA_FACING_BACK;
							cameraValue.setText(getApplicationContext().getString(R.string.title_settings_camera_back));
						}
						else {
							StreamActivity.cameraIndex = CameraInfo.CAMERA_FACING_FRONT;
							cameraValue.setText(getApplicationContext().getString(R.string.title_settings_camera_front));
						}
					}
				});

				builder.show();
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_stream_settings);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// getSupportActionBar returns null when no action bar is set. That case is logged and the
		// screen still opens.
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		catch(NullPointerException e) {
			Log.e("___StreamSettingsActiv", "onCreate", e);
		}


		WindowHelper.hideStatusBar(this);

		LinearLayout portLayout = findViewById(R.id.linearLayoutPort);
		portLayout.setOnClickListener(this);
		TextView textView = findViewById(R.id.textViewPort);
		textView.setText("" + StreamServer.port);

		LinearLayout authLayout = findViewById(R.id.linearLayoutAuth);
		authLayout.setOnClickListener(this);

		flashLayout = findViewById(R.id.linearLayoutFlash);
		flashLayout.setOnClickListener(this);
		flashValue = findViewById(R.id.textViewFlashValue);
		flashValue.setOnClickListener(this);

		LinearLayout cameraLayout = findViewById(R.id.linearLayoutCamera);
		cameraLayout.setOnClickListener(this);
		// With one camera or none there is nothing to choose, so the camera row is hidden.
		if (StreamActivity.cameraCount <= 1) {
			cameraLayout.setVisibility(View.GONE);
		}
		cameraValue = findViewById(R.id.textViewCameraValue);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items to the menu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home goes back, and finish then closes this screen.
				onBackPressed();
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();

		// Visibility and labels are set on each resume from StreamActivity's current static
		// values, so the screen matches them whenever it returns to the front.
		if (StreamActivity.flashAvailable) {
			flashLayout.setVisibility(View.VISIBLE);
		} else {
			flashLayout.setVisibility(View.GONE);
		}
		// The label is first set to off and is overwritten with on when flashOn is true.
		flashValue.setText(getApplicationContext().getString(R.string.title_settings_flash_off));
		if (StreamActivity.flashOn) {
			flashValue.setText(getApplicationContext().getString(R.string.title_settings_flash_on));
		}

		// The same rule applies as in the dialog: the back camera shows "back", and any other
		// index shows "front".
		if (StreamActivity.cameraIndex == CameraInfo.CAMERA_FACING_BACK) {
			cameraValue.setText(getApplicationContext().getString(R.string.title_settings_camera_back));
		}
		else {
			cameraValue.setText(getApplicationContext().getString(R.string.title_settings_camera_front));
		}
	}
}
