/*
 * Shows a preference screen with a header list, in two panes only on extra-large screens, and
 * locked to portrait on screens that Constants does not count as large tablets. The headers come
 * from pref_headers. isValidFragment lets those headers launch only PreferenceFragment and
 * GeneralPreferenceFragment. GeneralPreferenceFragment loads pref_general and starts
 * PrinterService whenever the printer switch changes, and refuses the change when it cannot start
 * it.
 */
package ru.lorrorex.swterminal.activity;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;

import java.util.List;

import ru.lorrorex.swterminal.Constants;
import ru.lorrorex.swterminal.R;
import ru.lorrorex.swterminal.utils.PrinterService;

public class SettingsActivity extends AppCompatPreferenceActivity {
	
	private static boolean isXLargeTablet(Context context) {
		// Masks out the size bits of screenLayout; the size constants are ordered, so >= XLARGE
		// accepts xlarge and any larger size.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupActionBar();
		
		if (!Constants.isLargeTablet(getApplicationContext())) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@Override
	public boolean onIsMultiPane() {
		// Uses the two-pane layout, with headers beside the settings, only when isXLargeTablet
		// holds.
		return isXLargeTablet(this);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
		loadHeadersFromResource(R.xml.pref_headers, target);
	}
	
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Any fragment name other than these two is rejected, so a header or intent cannot load
		// another fragment class into this activity.
		return PreferenceFragment.class.getName().equals(fragmentName)
				|| GeneralPreferenceFragment.class.getName().equals(fragmentName);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class GeneralPreferenceFragment extends PreferenceFragment {
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_general);
			// Lets this fragment receive the home button through onOptionsItemSelected below.
			setHasOptionsMenu(true);
		
			findPreference(getString(R.string.settings_sp_use_printer))
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							
							// Reads the checked state from the preference itself, not from
							// newValue.
							boolean changedToEnabled = ((SwitchPreference) preference).isChecked();
							
							// The service starts when the fragment is attached and either a
							// Bluetooth adapter exists or the switch reads as checked. Returning
							// false leaves the preference unchanged.
							if (getActivity() != null && (BluetoothAdapter.getDefaultAdapter() != null || changedToEnabled)) {
								Intent intent = new Intent(getActivity(), PrinterService.class);
								getActivity().startService(intent);
								Log.d("onPreferenceChange", "changed printer service state");
							} else {
								Log.e("onPreferenceChange", "could not get printer service");
								return false;
							}
							return true;
						}
					});
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				// Home finishes the host activity, which returns to whatever opened the settings.
				getActivity().finish();
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}
}
