/*
 * Lists the stored services and opens a detail screen for the one tapped, remembering it in
 * serveiTriat. When the detail answers, a cancellation updates that service's state in the
 * database and reloads the list. Follow-up and new-booking results are passed on to the caller,
 * with the service's ID and JSON, before this screen closes.
 */
package com.zalderia.lib.taxiclick;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalderia.lib.taxiclick.adapter.ServicesListAdapter;
import com.zalderia.lib.taxiclick.sqlite.ServicesDB;

import java.util.HashMap;

public class ServicesList extends Activity {

	//Resultats de ServiceDetail, diferents de RESULT_OK, RESULT_CANCELED i RESULT_FIRST_USER
	public static final int VEURE_SEGUIMENT = 2;
	public static final int CANCELA_SERVEI = 3;
	public static final int NOVA_RESERVA = 4;

	ListView servicesListView;
	ServicesListAdapter servicesListAdapter;
	ServicesDB servicesDB;
	/**
	 * Set by each tap; onActivityResult acts on whichever service was tapped last.
	 */
	HashMap<String, String> serveiTriat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.services_list);
		servicesDB = new ServicesDB(this, getString(R.string.databaseServicesName));
		servicesListView = (ListView) findViewById(R.id.serviceslist);
		servicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				serveiTriat = servicesListAdapter.getServei(pos);
				Intent intent = new Intent(ServicesList.this, ServiceDetail.class);
				intent.putExtra("ESTAT", serveiTriat.get("ESTAT"));
				intent.putExtra("JSONDATA", serveiTriat.get("JSONDATA"));
				intent.putExtra("SERVICE_ID", serveiTriat.get("ID"));
				startActivityForResult(intent, 0);
			}
		});
		mostraServeis();
	}

	private void mostraServeis() {
		// Builds a fresh adapter from a new query, so a changed state shows at once.
		servicesListAdapter = new ServicesListAdapter(this, servicesDB.getServices());
		servicesListView.setAdapter(servicesListAdapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == CANCELA_SERVEI) {
			servicesDB.modificaEstatServei(serveiTriat.get("ID"), "955");
			mostraServeis();
		} else if (resultCode == VEURE_SEGUIMENT || resultCode == NOVA_RESERVA) {
			Intent intent = new Intent();
			intent.putExtra("SERVICE_ID", serveiTriat.get("ID"));
			intent.putExtra("JSONDATA", serveiTriat.get("JSONDATA"));
			// Forwards the same result code so MapsActivity can handle it as if the detail had
			// returned it.
			setResult(resultCode, intent);
			finish();
		}
	}
}
