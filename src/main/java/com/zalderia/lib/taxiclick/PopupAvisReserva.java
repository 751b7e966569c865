/*
 * Popup that shows the pickup street of a reserved service, read from the JSONDATA extra, with a
 * button handler that closes it.
 */
package com.zalderia.lib.taxiclick;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

public class PopupAvisReserva extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_avis_reserva);
		try {
			TextView origen = (TextView) findViewById(R.id.servicio_origen);
			// Uses the Calle object of the array's first element; on a parse error the text stays
			// as the layout left it.
			origen.setText(AddressView.getNombreCalle(new JSONArray(getIntent().getStringExtra("JSONDATA")).getJSONObject(0).getJSONObject("Calle"), true));
		} catch (JSONException e) {
			Log.e("PopupAvisReserva", "Error parsejant JSON:", e);
		}
	}

	public void tancar(View v) {
		finish();
	}
}
