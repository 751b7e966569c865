/*
 * Shows the requirement checkboxes from R.xml.requeriments_activity. Each time the screen pauses,
 * it copies their values out of the screen's own shared preferences into two separate files:
 * "credit_card" and "taxi_adaptat" go into "requeriments", and "freq_RT" goes into
 * "requerimentsRT".
 */
package com.zalderia.lib.taxiclick.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.zalderia.lib.taxiclick.R;

public class RequerimentsActivity extends PreferenceActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.requeriments_activity);
	
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		Log.i("TAXICLICK", "ON PAUSE: "+getPreferenceScreen().getSharedPreferences().getBoolean("credit_card", false)+" "+getPreferenceScreen().getSharedPreferences().getBoolean("taxi_adaptat", false));
		
		SharedPreferences prefs = getSharedPreferences("requeriments", Context.MODE_PRIVATE);
		Editor prefsEditor = prefs.edit();
		// A key the user never set is copied as false.
		prefsEditor.putBoolean("credit_card", getPreferenceScreen().getSharedPreferences().getBoolean("credit_card", false));
		prefsEditor.putBoolean("taxi_adaptat", getPreferenceScreen().getSharedPreferences().getBoolean("taxi_adaptat", false));
		// commit writes synchronously, so the first file is on disk before the second is edited
		// and before onPause returns.
		prefsEditor.commit();
		
		prefs = getSharedPreferences("requerimentsRT", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.putBoolean("freq_RT", getPreferenceScreen().getSharedPreferences().getBoolean("freq_RT", false));
		prefsEditor.commit();
	}
	
}
